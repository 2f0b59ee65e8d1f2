/*
 * Declares the one call through which a filter is handed its extra bitmap.
 */
package gpu;

import android.graphics.Bitmap;

/**
 * A filter with a second input image besides the photo.
 */
public interface BitmapGpuFilter {
    void setBitmap(Bitmap bitmap);
}
