package app.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import app.filter.FilterOptions;
import gpu.BitmapGpuFilter;
import transform.FilterMode;

/**
 * Lays a texture over the photo with the overlay blend. The texture is turned by its mode, then
 * flipped as configured, then stretched to the photo's size. Per channel, with s the photo and
 * t the texture: overlay = s < 0.5 ? 2 * s * t : 1 - 2 * (1 - s) * (1 - t), and
 * out = s + (overlay - s) * intensity. Without a texture the photo stays as it is.
 */
public class PatternFilter extends FilterOptions implements BitmapGpuFilter {
    private Bitmap texture;
    private FilterMode mode = FilterMode.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    /** The oriented texture's pixels, at the photo's size, while apply runs. */
    private int[] texturePixels;

    @Override
    public void setBitmap(Bitmap bitmap) {
        texture = bitmap;
    }

    public void setIntensity(float intensity) {
        setOpacity(intensity);
    }

    public float getIntensity() {
        return opacity;
    }

    public void configure(FilterMode mode, boolean flipHorizontal, boolean flipVertical) {
        this.mode = mode;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    @Override
    public Bitmap apply(Bitmap source) {
        if (texture == null) {
            return super.apply(source);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(mode.ordinal() * 90);
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        RectF bounds = new RectF(0, 0, texture.getWidth(), texture.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        matrix.postScale(width / bounds.width(), height / bounds.height());
        Bitmap oriented = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(oriented).drawBitmap(texture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        texturePixels = new int[width * height];
        oriented.getPixels(texturePixels, 0, width, 0, 0, width, height);
        oriented.recycle();
        Bitmap result = super.apply(source);
        texturePixels = null;
        return result;
    }

    @Override
    protected void filterPixel(float[] rgb, int x, int y, int width, int height) {
        if (texturePixels == null) {
            return;
        }
        int color = texturePixels[y * width + x];
        for (int c = 0; c < 3; c++) {
            float s = rgb[c];
            float t = ((color >> (16 - 8 * c)) & 0xff) / 255f;
            rgb[c] = s < 0.5f ? 2f * s * t : 1f - 2f * (1f - s) * (1f - t);
        }
    }
}
