/*
 * apply unpacks each ARGB pixel into channels in 0..1, lets filterPixel change a copy, blends the
 * copy back by opacity and packs the result with the original alpha; subclasses override only
 * filterPixel and read opacity.
 */
package app.filter;

import android.graphics.Bitmap;

/**
 * Base of every filter. Filters are computed on the CPU: each pixel's colour, with channels in
 * 0..1, goes through filterPixel and the result is mixed with the original by the opacity,
 * out = src + (filtered - src) * opacity, then rounded to 8 bits. Alpha is kept as it is. The base
 * filter itself changes nothing.
 */
public class FilterOptions {
    protected float opacity = 1.0f;

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the source's size with this filter applied; the source is
     * left as it is.
     */
    public Bitmap apply(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        // All pixels are read at once, one int per pixel in row order.
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] src = new float[3];
        float[] rgb = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            src[0] = ((color >> 16) & 0xff) / 255f;
            src[1] = ((color >> 8) & 0xff) / 255f;
            src[2] = (color & 0xff) / 255f;
            // src keeps the original because filterPixel overwrites rgb in place.
            System.arraycopy(src, 0, rgb, 0, 3);
            // Row-major index to position: with width 100, index 250 is x 50, y 2.
            filterPixel(rgb, i % width, i / width, width, height);
            int out = color & 0xff000000;
            for (int c = 0; c < 3; c++) {
                float value = src[c] + (rgb[c] - src[c]) * opacity;
                // Opacity 0.5 with source 0.2 and filtered 0.6 gives 0.4, stored as round(102.0) =
                // 102; the clamp holds results in range when opacity is outside 0..1.
                out |= Math.round(Math.max(0f, Math.min(1f, value)) * 255f) << (16 - 8 * c);
            }
            pixels[i] = out;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Changes one pixel's red, green and blue (0..1) in place; x and y are its place in an image
     * of width by height.
     */
    protected void filterPixel(float[] rgb, int x, int y, int width, int height) {
    }
}
