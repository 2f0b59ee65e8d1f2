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
        Arrays.fill(pixels, 0, 80 * 120, Color.RED);
        Arrays.fill(pixels, 80 * 120, pixels.length, Color.BLUE);
        Bitmap bitmap = Bitmap.createBitmap(pixels, 120, 120, Bitmap.Config.ARGB_8888);

        PaletteExtractor palette = new PaletteExtractor(bitmap);

        assertEquals(Color.RED, palette.getDominantColor());
        assertFalse(bitmap.isRecycled());
    }
}
