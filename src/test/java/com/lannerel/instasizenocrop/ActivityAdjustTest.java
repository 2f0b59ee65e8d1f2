/*
 * Robolectric tests drive ActivityAdjust through its own views: open it with a stored photo and an
 * optional filter history, tap a tool button, move the shared strength bar, read pixels of the
 * shown preview, then press Done or back and check the result code, the saved image and the
 * returned history. AsyncTasks run either inline or from a queue the test empties by hand, which
 * is how a save in progress is caught. Photo, storage and comparison helpers come from
 * ActivityFiltersTest.
 */
package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static com.lannerel.instasizenocrop.ActivityFiltersTest.FILTER_ARRAY;
import static com.lannerel.instasizenocrop.ActivityFiltersTest.assertSimilar;
import static com.lannerel.instasizenocrop.ActivityFiltersTest.decode;
import static com.lannerel.instasizenocrop.ActivityFiltersTest.giveInternalRoom;
import static com.lannerel.instasizenocrop.ActivityFiltersTest.photo;
import static com.lannerel.instasizenocrop.ActivityFiltersTest.shown;
import static com.lannerel.instasizenocrop.ActivityFiltersTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;

import com.lannerel.instasizenocrop.objects.SelectedFilters;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics makes bitmap pixels, compression and decoding real, which every pixel assertion
 * here depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityAdjustTest extends AppTestBase {

    /**
     * Runs the activity through its full start-up, then idles the main looper so work posted
     * during start, such as showing the loaded preview, has landed before a test reads any view.
     * The history extra is added only when given, so null opens the screen with none.
     */
    private static ActivityAdjust open(Uri photo, ArrayList<SelectedFilters> history) {
        Intent intent = new Intent(app(), ActivityAdjust.class).putExtra(MediaStore.EXTRA_OUTPUT, photo);
        if (history != null) {
            intent.putParcelableArrayListExtra(FILTER_ARRAY, history);
        }
        ActivityAdjust activity = Robolectric.buildActivity(ActivityAdjust.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Taps the tool's button, then moves the bar to progress. */
    private static void adjust(Activity activity, int tool, int progress) {
        // The click must come first: the bar's new value is kept for whichever tool is selected at
        // that moment, as eachToolKeepsItsOwnProgress shows.
        activity.findViewById(tool).performClick();
        activity.<SeekBar>findViewById(R.id.fxStrenght).setProgress(progress);
    }

    private static int progress(Activity activity) {
        return activity.<SeekBar>findViewById(R.id.fxStrenght).getProgress();
    }

    private static boolean selected(Activity activity, int tool) {
        View button = activity.findViewById(tool);
        // Selection is read from the button's background fill, so this casts to GradientDrawable
        // and fails on any other background.
        int color = ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
        return color == activity.getColor(R.color.accent);
    }

    @Test
    public void brightnessBrightensAndSaturationGreysThePreview() throws Exception {
        // Tasks run inline on the calling thread, so each bar move has updated the preview before
        // the next assertion reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap original = photo();
        ActivityAdjust activity = open(store(original, "photo.png"), null);
        // At the start values only the very corners darken (vignette start 0.7).
        assertEquals(original.getPixel(10, 100), shown(activity).getPixel(10, 100));
        assertEquals(original.getPixel(200, 100), shown(activity).getPixel(200, 100));

        adjust(activity, R.id.btn_brightness, 100);
        assertEquals(128 + 102, Color.red(shown(activity).getPixel(10, 100)));

        adjust(activity, R.id.btn_brightness, 50);
        // Saturation is checked on the blue half because a grey pixel already has equal channels
        // at any saturation.
        adjust(activity, R.id.btn_saturation, 0);
        int blue = shown(activity).getPixel(200, 100);
        // Equal red, green and blue mean the blue pixel is now fully grey.
        assertEquals(Color.red(blue), Color.green(blue));
        assertEquals(Color.green(blue), Color.blue(blue));
    }

    @Test
    public void eachToolKeepsItsOwnProgress() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityAdjust activity = open(store(photo(), "photo.png"), null);
        assertTrue(selected(activity, R.id.btn_contrast));
        assertEquals(50, progress(activity));

        adjust(activity, R.id.btn_brightness, 80);
        adjust(activity, R.id.btn_saturation, 20);
        assertTrue(selected(activity, R.id.btn_saturation));
        assertFalse(selected(activity, R.id.btn_brightness));
        assertFalse(selected(activity, R.id.btn_contrast));

        // Each click loads that tool's own stored value onto the one shared bar: brightness keeps
        // 80 and saturation 20, while vignette and contrast show their untouched 100 and 50.
        activity.findViewById(R.id.btn_brightness).performClick();
        assertEquals(80, progress(activity));
        activity.findViewById(R.id.btn_vignette).performClick();
        assertEquals(100, progress(activity));
        activity.findViewById(R.id.btn_contrast).performClick();
        assertEquals(50, progress(activity));
        activity.findViewById(R.id.btn_saturation).performClick();
        assertEquals(20, progress(activity));
    }

    @Test
    public void doneSavesTheAdjustmentAndAppendsItsValues() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The save writes a temp file to internal storage, which needs room registered.
        giveInternalRoom();
        ArrayList<SelectedFilters> history = new ArrayList<>();
        history.add(new SelectedFilters("warm.lut", 1.0f));
        // One flat colour keeps JPEG loss small, so the saved image stays within tolerance 8 of
        // the preview.
        Bitmap blue = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.rgb(40, 160, 220));
        ActivityAdjust activity = open(store(blue, "blue.png"), history);

        adjust(activity, R.id.btn_contrast, 75);
        adjust(activity, R.id.btn_brightness, 60);
        adjust(activity, R.id.btn_saturation, 25);
        adjust(activity, R.id.btn_exposure, 40);
        adjust(activity, R.id.btn_warmth, 100);
        adjust(activity, R.id.btn_vignette, 0);
        Bitmap preview = shown(activity);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // Idling delivers the save's result on the main thread before it is inspected.
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bitmap saved = decode(result.getData());
        assertSimilar(preview, saved, 8);
        // The source blue is 220, so this proves the saved image carries the adjustment; the
        // similarity check alone would also pass if neither preview nor save had changed.
        assertTrue(Color.blue(saved.getPixel(100, 100)) < 200);

        List<SelectedFilters> filters = result.getParcelableArrayListExtra(FILTER_ARRAY);
        // The incoming history entry stays first and the adjustment is appended as one step that
        // is not an image filter.
        assertEquals(2, filters.size());
        assertEquals("warm.lut", filters.get(0).getFileName());
        SelectedFilters step = filters.get(1);
        assertFalse(step.isImageFilter());
        // Each value follows from a bar position set above, for example saturation 25 gives 0.5
        // and vignette 0 gives 0.1.
        assertEquals(1.45f, step.getContrast(), 1e-5f);
        assertEquals(0.08f, step.getBrightness(), 1e-5f);
        assertEquals(0.5f, step.getSaturation(), 1e-5f);
        assertEquals(-0.2f, step.getExposure(), 1e-5f);
        assertEquals(6000f, step.getTemperature(), 1e-3f);
        assertEquals(0.1f, step.getVignetteStart(), 1e-5f);
    }

    @Test
    public void backLeavesCancelledButNotWhileSaving() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued instead of run, so the test decides when each runs and can
        // act while a save is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        giveInternalRoom();
        Uri uri = store(photo(), "photo.png");
        ActivityAdjust activity = open(uri, null);
        // Running the task queued while opening, then idling, leaves the screen ready before Done.
        background.remove(0).run();
        shadowOf(getMainLooper()).idle();

        // A second Done and back are ignored while the first save runs.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        activity.onBackPressed();
        // Still one queued task means the second Done started no save of its own, and back did not
        // finish the screen.
        assertEquals(1, background.size());
        assertFalse(activity.isFinishing());
        // Running the save and idling lets its result arrive, after which the screen reports OK.
        background.remove(0).run();
        shadowOf(getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity = open(uri, null);
        background.remove(0).run();
        shadowOf(getMainLooper()).idle();
        // With no save pending, back finishes the screen at once as cancelled.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
