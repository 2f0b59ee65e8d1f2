/*
 * Checks ColorAdjustFilter's output on solid bitmaps against expected colours, within one step per
 * channel and with alpha kept at 255. The default filter must return every pixel exactly, and each
 * setter is tried at both ends of its range, the second call on the same filter replacing the
 * first. centre applies the filter to a 3x3 bitmap and reads its middle pixel. The vignette test
 * uses a white 10x10 bitmap to compare the middle with the corners.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.filter.ColorAdjustFilter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The adjust formulas at their identity and at the ends of the ranges the adjust screen produces,
 * on the colour (51, 153, 204) = (0.2, 0.6, 0.8).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorAdjustFilterTest extends AppTestBase {
    private static final int SOURCE = Color.rgb(51, 153, 204);

    private static Bitmap filled(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void assertColor(int r, int g, int b, int actual) {
        assertEquals("red", r, Color.red(actual), 1);
        assertEquals("green", g, Color.green(actual), 1);
        assertEquals("blue", b, Color.blue(actual), 1);
        assertEquals("alpha", 255, Color.alpha(actual));
    }

    private static int centre(ColorAdjustFilter filter) {
        return filter.apply(filled(3, SOURCE)).getPixel(1, 1);
    }

    @Test
    public void defaultsLeaveEveryPixelAsItWas() {
        Bitmap source = filled(10, SOURCE);
        // White and black corners check that the identity holds at the ends of the channel range
        // too, not only for mid-tones.
        source.setPixel(0, 0, Color.WHITE);
        source.setPixel(9, 9, Color.BLACK);
        Bitmap result = new ColorAdjustFilter().apply(source);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // Exact equality, with no tolerance.
                assertEquals(source.getPixel(x, y), result.getPixel(x, y));
            }
        }
    }

    @Test
    public void contrastBrightnessAndSaturationAtTheEndsOfTheirRanges() {
        ColorAdjustFilter filter = new ColorAdjustFilter();
        filter.setContrast(0.6f);
        assertColor(82, 143, 173, centre(filter));
        filter.setContrast(1.9f);
        assertColor(0, 176, 255, centre(filter));

        filter = new ColorAdjustFilter();
        filter.setBrightness(-0.4f);
        // Brightness of -0.4 or 0.4 shifts each channel by 0.4 x 255 = 102: down, 51 clamps to 0,
        // 153 gives 51 and 204 gives 102; up, 51 gives 153 and the other two clamp to 255.
        assertColor(0, 51, 102, centre(filter));
        filter.setBrightness(0.4f);
        assertColor(153, 255, 255, centre(filter));

        filter = new ColorAdjustFilter();
        filter.setSaturation(0f);
        // With no saturation all three channels come out equal, at 135.
        assertColor(135, 135, 135, centre(filter));
        filter.setSaturation(2f);
        assertColor(0, 171, 255, centre(filter));
    }

    @Test
    public void exposureAndWarmthAtTheEndsOfTheirRanges() {
        ColorAdjustFilter filter = new ColorAdjustFilter();
        filter.setExposure(-1f);
        // Exposure -1 halves each channel, 51 / 2 ≈ 26, 153 / 2 ≈ 77, 204 / 2 = 102; exposure 1
        // doubles them, 51 x 2 = 102, with the other two clamped to 255.
        assertColor(26, 77, 102, centre(filter));
        filter.setExposure(1f);
        assertColor(102, 255, 255, centre(filter));

        filter = new ColorAdjustFilter();
        filter.setTemperature(4000f);
        // At 4000 red drops and blue rises; at 6000 they move the other way, by fewer steps.
        assertColor(33, 150, 224, centre(filter));
        filter.setTemperature(6000f);
        assertColor(54, 153, 201, centre(filter));
    }

    @Test
    public void vignetteDarkensTheCornersFromItsStart() {
        ColorAdjustFilter filter = new ColorAdjustFilter();
        Bitmap white = filled(10, Color.WHITE);
        filter.setVignetteStart(0.1f);
        Bitmap result = filter.apply(white);
        assertColor(255, 255, 255, result.getPixel(5, 5));
        // Opposite corners darken alike, while the middle stays white.
        assertColor(21, 21, 21, result.getPixel(0, 0));
        assertColor(21, 21, 21, result.getPixel(9, 9));

        filter.setVignetteStart(0.7f);
        // The same white bitmap is reused, so this also requires the first apply to have left its
        // input unchanged.
        assertColor(255, 255, 255, filter.apply(white).getPixel(0, 0));
    }
}
