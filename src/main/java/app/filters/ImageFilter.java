/*
 * Copies the table bitmap's pixels into an int array once in setBitmap, then for each pixel
 * filterPixel reads two table cells; the intensity is the base opacity, so the blend with the
 * photo happens in FilterOptions.apply.
 */
package app.filters;

import android.graphics.Bitmap;

import app.filter.FilterOptions;
import gpu.BitmapGpuFilter;

/**
 * Maps the photo's colours through a colour lookup table image. The table is 512x512 (any size
 * that is a multiple of 8 works the same way): 8x8 tiles for the 64 blue levels, tile
 * q = row * 8 + column holding blue q/63, and inside a tile red runs along x and green along y.
 * A colour (r, g, b) reads the cell (r, g) of the two tiles around b * 63, floor and ceil, and
 * mixes them by the fraction of b * 63; the result is mixed with the photo by the intensity:
 * out = src + (lut(src) - src) * intensity. Without a table the photo stays as it is.
 */
public class ImageFilter extends FilterOptions implements BitmapGpuFilter {
    private int[] table;
    private int tableWidth;
    private int tileSize;

    @Override
    public void setBitmap(Bitmap bitmap) {
        tableWidth = bitmap.getWidth();
        // A table 512 wide gives tiles of 64.
        tileSize = tableWidth / 8;
        table = new int[tableWidth * bitmap.getHeight()];
        bitmap.getPixels(table, 0, tableWidth, 0, 0, tableWidth, bitmap.getHeight());
    }

    public void setIntensity(float intensity) {
        setOpacity(intensity);
    }

    public float getIntensity() {
        return opacity;
    }

    @Override
    protected void filterPixel(float[] rgb, int x, int y, int width, int height) {
        if (table == null) {
            return;
        }
        // Colour (1, 0, 0.5): blue 31.5, tiles 31 and 32, fraction 0.5, cell (63, 0); tile 31
        // reads (511, 192) and tile 32 reads (63, 256).
        float blue = rgb[2] * 63f;
        int lower = (int) Math.floor(blue);
        // With blue on a whole step both tiles are the same and the fraction is 0.
        int upper = (int) Math.ceil(blue);
        float fraction = blue - lower;
        // Rounded, so red and green snap to the nearest cell with no mixing across cells.
        int cellX = Math.round(rgb[0] * (tileSize - 1));
        int cellY = Math.round(rgb[1] * (tileSize - 1));
        int first = lookup(lower, cellX, cellY);
        int second = lookup(upper, cellX, cellY);
        for (int c = 0; c < 3; c++) {
            int shift = 16 - 8 * c;
            float a = ((first >> shift) & 0xff) / 255f;
            float b = ((second >> shift) & 0xff) / 255f;
            rgb[c] = a + (b - a) * fraction;
        }
    }

    private int lookup(int tile, int cellX, int cellY) {
        int x = (tile % 8) * tileSize + cellX;
        int y = (tile / 8) * tileSize + cellY;
        return table[y * tableWidth + x];
    }
}
