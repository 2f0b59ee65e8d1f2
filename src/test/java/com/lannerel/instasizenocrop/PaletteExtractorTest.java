/*
 * Checks PaletteExtractor against bitmaps filled pixel by pixel. The tests run in Robolectric's
 * native graphics mode, so pixels set on a bitmap are read back exactly as they were set. One test
 * checks which colour becomes dominant and that the caller's bitmap survives extraction. The other
 * checks that a nearly colourless region is ranked by how many pixels it covers.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.ads.PaletteExtractor;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaletteExtractorTest extends AppTestBase {

    @Test
    public void mostFrequentEdgeColourIsDominantAndCallersBitmapIsKept() {
        // 80 rows of red above 40 rows of blue, already at the 120x120 sample size and immutable,
        // as a decoded bitmap is.
        int[] pixels = new int[120 * 120];
        // Rows 0 to 79 are red (9600 pixels) and rows 80 to 119 are blue (4800 pixels). Red
        // outnumbers blue two to one over the whole image, and also on the left and right edges
        // (80 against 40 each).
        Arrays.fill(pixels, 0, 80 * 120, Color.RED);
        Arrays.fill(pixels, 80 * 120, pixels.length, Color.BLUE);
        Bitmap bitmap = Bitmap.createBitmap(pixels, 120, 120, Bitmap.Config.ARGB_8888);

        PaletteExtractor palette = new PaletteExtractor(bitmap);

        assertEquals(Color.RED, palette.getDominantColor());
        // The bitmap passed in still belongs to the caller, so extraction must leave it
        // unrecycled.
        assertFalse(bitmap.isRecycled());
    }

    @Test
    public void aGreyRegionRanksByItsOwnCountOnceItIsSaturated() {
        // A navy left edge (dark dominant) beside a large light grey area over a yellow strip.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 200, 200));
        for (int y = 0; y < 120; y++) {
            bitmap.setPixel(0, y, Color.rgb(0, 0, 128));
            // This inner loop runs only for rows 100 to 119 and paints columns 1 to 119 yellow.
            // That leaves 11900 grey, 2380 yellow and 120 navy pixels.
            for (int x = 1; y >= 100 && x < 120; x++) {
                bitmap.setPixel(x, y, Color.YELLOW);
            }
        }

        PaletteExtractor palette = new PaletteExtractor(bitmap);

        // The grey, raised to the minimum saturation, comes before the rarer yellow.
        assertEquals(Color.rgb(200, 170, 170), palette.getPrimaryColor());
        assertEquals(Color.YELLOW, palette.getSecondaryColor());
    }
}
