/*
 * Holds a filter and an image set separately, then render hands the image to the filter's apply
 * and returns the new bitmap; destroy drops both references. The constructor keeps only the
 * filter.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The filter and the image of one off-screen render (FilterRenderer). Filters run on the CPU
 * here, so nothing is uploaded: the chain only holds the two until render.
 */
public class ImageFilterChain {
    private FilterOptions filter;
    private Bitmap image;
    private boolean recycleImage;

    /**
     * offscreen: the result is read back as a bitmap, which on the CPU is always so.
     */
    public ImageFilterChain(Context context, FilterOptions filter, boolean offscreen) {
        this.filter = filter;
    }

    public void setFilter(FilterOptions filter) {
        this.filter = filter;
    }

    /**
     * With recycle, the image is recycled once it has been rendered.
     */
    public void setImage(Bitmap image, boolean recycle) {
        this.image = image;
        // The flag goes with this image and is replaced by the next setImage.
        recycleImage = recycle;
    }

    /**
     * A new bitmap: the image with the filter applied.
     */
    public Bitmap render() {
        Bitmap result = filter.apply(image);
        // The identity check keeps a filter that returns its input from having its own result
        // recycled.
        if (recycleImage && result != image) {
            image.recycle();
        }
        return result;
    }

    public void destroy() {
        filter = null;
        image = null;
    }
}
