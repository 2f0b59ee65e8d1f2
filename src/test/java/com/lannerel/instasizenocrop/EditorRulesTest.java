/*
 * Checks small editor pieces on their own, without the activity: the slider's value range under
 * touch, a text overlay's box as it is moved, resized and edited, the ease curve's ends, and the
 * blur's radius rule. Native graphics mode makes Bitmap pixels, Paint measuring and blurring work
 * on real data. Every slider comes from pressedSlider, which lays it out 200 px wide and presses
 * it at the left end, so the tests' ACTION_MOVE events follow a down on the same view.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.blur.BlurScript;
import app.styleables.TextOverlay;

import com.lannerel.instasizenocrop.materialdesign.views.Slider;

import interpolation.EaseInterpolator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest extends AppTestBase {

    /** A 200 px slider with one attribute set, pressed at its left end. */
    private static Slider pressedSlider(int attribute, String value) {
        // The attribute set carries only the one attribute, so every other slider setting is left
        // at its default.
        Slider slider = new Slider(app(), Robolectric.buildAttributeSet().addAttribute(attribute, value).build());
        slider.layout(0, 0, 200, 40);
        // The press at x 0 comes before any move, so each test's moves continue a gesture begun at
        // the track's start.
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 20, 0));
        return slider;
    }

    @Test
    public void sliderTrackEndGivesTheMaximumAndNoMore() {
        Slider slider = pressedSlider(android.R.attr.max, "25");
        long now = SystemClock.uptimeMillis();
        int highest = 0;
        // Every x from 0 to 200 inclusive is tried, so the peak must be exactly 25: lower means
        // the track end cannot reach the maximum, higher means it goes past it.
        for (int x = 0; x <= 200; x++) {
            slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 20, 0));
            highest = Math.max(highest, slider.getValue());
        }
        assertEquals(25, highest);
    }

    @Test
    public void sliderWithoutAMaximumCountsToAHundredFromItsMinimum() {
        Slider slider = pressedSlider(android.R.attr.min, "50");
        long now = SystemClock.uptimeMillis();
        // Halfway along 200 px with a range of 50 to 100 gives 50 + 100 / 200 × 50 = 75.
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 20, 0));
        assertEquals(75, slider.getValue());
        // One pixel short of the end gives 50 + 199 / 200 × 50 = 99.75, which must still read 100.
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 199, 20, 0));
        assertEquals(100, slider.getValue());
    }

    @Test
    public void textBoundsHoldThePaddedTextAndFollowMovesAndSizes() {
        TextOverlay text = new TextOverlay(app(), "Hello", Color.WHITE);
        text.setPosition(20, 200);
        RectF bounds = new RectF(text.getBounds());
        // 10 dp of padding on either side of the measured text, the bottom-left corner placed.
        assertEquals(20, bounds.left, 0);
        assertEquals(200, bounds.bottom, 0);
        assertEquals(text.getPaint().measureText("Hello") + 20, bounds.width(), 0.01);
        // (25, 195) lies 5 px inside the left edge and above the bottom; (15, 195) is 5 px to the
        // left of the box.
        assertTrue(text.contains(25, 195));
        assertFalse(text.contains(15, 195));

        text.move(5, -10);
        // After the move the box's left is 25 and its bottom 190: (27, 188) is inside, while (27,
        // 192) is 2 px below it.
        assertTrue(text.contains(27, 188));
        assertFalse(text.contains(27, 192));

        // Bigger text grows the box up and to the right of the same corner.
        text.scaleTextSize(2);
        assertEquals(25, text.getBounds().left, 0);
        assertEquals(190, text.getBounds().bottom, 0);
        // Only the text doubles, not the 20 px of padding, so 2w + 20 beats 1.5 × (w + 20)
        // whenever the text itself is wider than 20 px.
        assertTrue(text.getBounds().width() > bounds.width() * 1.5f);
        assertTrue(text.getBounds().height() > bounds.height());

        text.setText("Hello, world");
        // The width follows the new string, so setText must measure again rather than keep the old
        // box.
        assertEquals(text.getPaint().measureText("Hello, world") + 20, text.getBounds().width(), 0.01);
    }

    @Test
    public void easeReachesItsEndExactly() {
        EaseInterpolator ease = new EaseInterpolator();
        assertEquals(0f, ease.getInterpolation(0f), 0);
        assertEquals(1f, ease.getInterpolation(1f), 0);
        // A quarter of the way in gives less than a quarter, so the curve starts slower than
        // linear.
        assertTrue(ease.getInterpolation(0.25f) < 0.25f);
    }

    @Test
    public void blurRadiusZeroLeavesThePixelsAndAnyOtherMixesThem() {
        // A 20x1 strip, black in columns 0 to 9 and white in 10 to 19, so the only edge lies
        // between columns 9 and 10.
        Bitmap bitmap = Bitmap.createBitmap(20, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int x = 10; x < 20; x++) {
            bitmap.setPixel(x, 0, Color.WHITE);
        }
        int[] before = new int[20];
        bitmap.getPixels(before, 0, 20, 0, 0, 20, 1);
        BlurScript blur = new BlurScript(null);

        // Radius 0 must leave every pixel as it was, compared as whole ARGB ints.
        blur.blur(0, bitmap);
        int[] after = new int[20];
        bitmap.getPixels(after, 0, 20, 0, 0, 20, 1);
        assertArrayEquals(before, after);

        blur.blur(3, bitmap);
        // Column 9 borders the white half, so a radius of 3 must pull its red strictly between 0
        // and 255.
        int edge = Color.red(bitmap.getPixel(9, 0));
        assertTrue(edge > 0 && edge < 255);
        // Column 0 is nine pixels from the edge, beyond a radius of 3, so it stays pure black.
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
    }
}
