package app.render;

import android.graphics.Bitmap;

import app.filter.ImageFilterChain;

/**
 * Renders a filter chain's image off screen and reads the result back. On the CPU the result has
 * the image's own size, which is the width and height the caller gives.
 */
public class FilterRenderer {
    private ImageFilterChain chain;

    public FilterRenderer(int width, int height) {
    }

    public void setFilterChain(ImageFilterChain chain) {
        this.chain = chain;
    }

    public Bitmap getBitmap() {
        return chain.render();
    }

    public void destroy() {
        chain = null;
    }
}
