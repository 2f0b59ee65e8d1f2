/*
 * Keeps the unfiltered source image and the current filter, and shows the filter's output of the
 * source, recomputed whenever either changes.
 */
package com.lannerel.instasizenocrop.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.filter.FilterOptions;

/**
 * Shows an image with a filter applied. The filtered image is computed on the CPU when the image
 * or filter is set and on each requestRender, which follows any change of the filter's settings.
 */
public class GPUImageView extends ImageView {
    private Bitmap image;
    private FilterOptions filter = new FilterOptions();

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        requestRender();
    }

    public void setFilter(FilterOptions filter) {
        this.filter = filter;
        requestRender();
    }

    public FilterOptions getFilter() {
        return filter;
    }

    /**
     * Does nothing until an image is set, so a filter chosen first shows once the image arrives;
     * each call filters the source again, never the previous output.
     */
    public void requestRender() {
        if (image != null) {
            setImageBitmap(filter.apply(image));
        }
    }
}
