/*
 * Runs ImageFilter and PatternFilter on tiny bitmaps whose output can be worked out by hand.
 * ImageFilter gets a lookup table that inverts colours; PatternFilter gets a two-colour texture
 * whose placement shows how configure flips and turns it. Each filter is given its bitmap and
 * intensity first, then apply returns a new bitmap, so one filter object is reused across settings
 * and the source photo can be compared afterwards.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.filters.ImageFilter;
import app.filters.PatternFilter;
import transform.FilterMode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageAndPatternFilterTest extends AppTestBase {

    /**
     * Allows 1 per channel for rounding; alpha is not checked.
     */
    private static void assertColor(int r, int g, int b, int actual) {
        assertEquals("red", r, Color.red(actual), 1);
        assertEquals("green", g, Color.green(actual), 1);
        assertEquals("blue", b, Color.blue(actual), 1);
    }

    /** A 512x512 lookup table of 8x8 tiles that inverts every colour. */
    private static Bitmap invertingTable() {
        int[] pixels = new int[512 * 512];
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                // Each 64x64 tile runs red along x and green along y in 64 steps, and the tile's
                // index, row × 8 + column, sets blue; e.g. x 130, y 70 gives red 2 × 255 / 63 = 8,
                // green 6 × 255 / 63 = 24 and blue (1 × 8 + 2) × 255 / 63 = 40.
                int red = (x % 64) * 255 / 63;
                int green = (y % 64) * 255 / 63;
                int blue = ((y / 64) * 8 + x / 64) * 255 / 63;
                // Each entry is stored inverted, so looking a colour up returns 255 minus each
                // channel.
                pixels[y * 512 + x] = Color.rgb(255 - red, 255 - green, 255 - blue);
            }
        }
        return Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void imageFilterMapsColoursThroughItsTableByIntensity() {
        Bitmap photo = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        photo.setPixel(0, 0, Color.rgb(0, 85, 170));
        photo.setPixel(1, 0, Color.rgb(255, 255, 255));
        ImageFilter filter = new ImageFilter();
        filter.setBitmap(invertingTable());

        filter.setIntensity(1f);
        Bitmap mapped = filter.apply(photo);
        // (0, 85, 170) maps to (255, 170, 85), and white maps to black.
        assertColor(255, 170, 85, mapped.getPixel(0, 0));
        assertColor(0, 0, 0, mapped.getPixel(1, 0));

        filter.setIntensity(0f);
        Bitmap unchanged = filter.apply(photo);
        // At intensity 0 the output must equal the input exactly, not within the 1 allowed by
        // assertColor.
        assertEquals(photo.getPixel(0, 0), unchanged.getPixel(0, 0));
        assertEquals(photo.getPixel(1, 0), unchanged.getPixel(1, 0));
    }

    @Test
    public void patternOverlaysItsOrientedTextureByIntensity() {
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(51, 153, 204));
        // Top half (102, 51, 255), bottom half black.
        Bitmap texture = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
        texture.setPixel(0, 0, Color.rgb(102, 51, 255));
        texture.setPixel(0, 1, Color.BLACK);
        PatternFilter filter = new PatternFilter();
        filter.setBitmap(texture);
        filter.setIntensity(0.5f);

        Bitmap result = filter.apply(photo);
        // The expected values are those of an overlay blend taken half way: red 51 under 102
        // overlays to 2 × 51 × 102 / 255 ≈ 41, and half way from 51 to 41 is 46.
        assertColor(46, 122, 230, result.getPixel(0, 0));
        // Under black, red 51 overlays to 0 and half way gives 26, green 153 overlays to 51 and
        // half way gives 102.
        assertColor(26, 102, 179, result.getPixel(0, 7));

        // The third flag flips the texture top to bottom, so the two colours swap rows.
        filter.configure(FilterMode.NORMAL, false, true);
        result = filter.apply(photo);
        assertColor(26, 102, 179, result.getPixel(0, 0));
        assertColor(46, 122, 230, result.getPixel(0, 7));

        // Turned clockwise, the top half lies on the right.
        filter.configure(FilterMode.ROTATION_90, false, false);
        result = filter.apply(photo);
        // The black half has moved to the left column, the coloured half to the right.
        assertColor(26, 102, 179, result.getPixel(0, 0));
        assertColor(46, 122, 230, result.getPixel(7, 0));
    }
}
