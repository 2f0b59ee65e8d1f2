/*
 * Robolectric tests of ActivityFilters, along with static helpers for building, storing, decoding
 * and comparing photos that ActivityAdjustTest reuses. Each test opens the screen with a stored
 * photo Uri and an optional filter history, picks a filter button by its source name, moves the
 * strength bar and reads the shown preview, then presses Done or back and checks the result code,
 * the returned image and history, or the latest toast. The @Before method makes every AsyncTask
 * run inline, so loading and saving finish within the call that starts them.
 */
package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import app.ads.ExifHelper;
import app.ads.GpuFilterUtil;
import app.filter.FilterOptions;

import com.lannerel.instasizenocrop.objects.SelectedFilters;
import com.lannerel.instasizenocrop.provider.ImageProvider;
import com.lannerel.instasizenocrop.view.CategoryButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityFiltersTest extends AppTestBase {
    static final String AUTHORITY = "com.lannerel.instasizenocrop.fileprovider";
    /**
     * Intent extra key under which the list of applied filters comes in and, with the new step
     * appended, goes back out.
     */
    static final String FILTER_ARRAY = "com.lannerel.instasizenocrop.FilterArray";

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Internal storage with room for the save tasks' temp files. */
    static void giveInternalRoom() {
        // Registers the files directory with 100000 blocks, 50000 free and 50000 available; a test
        // that skips this has no room, which is how missingPhotoOrFailedSaveShowsTheError makes
        // the save fail.
        ShadowStatFs.registerStats(app().getFilesDir(), 100000, 50000, 50000);
    }

    /** A 256x256 photo: grey on the left, blue on the right. */
    static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(128, 128, 128));
        for (int y = 0; y < 256; y++) {
            for (int x = 128; x < 256; x++) {
                // Columns 128 to 255 turn blue, so x 10 is grey and x 200 is blue in every row.
                bitmap.setPixel(x, y, Color.rgb(40, 160, 220));
            }
        }
        return bitmap;
    }

    /** Writes the bitmap as the app's own files would be, and gives the Uri the editor passes. */
    static Uri store(Bitmap bitmap, String name) throws Exception {
        File file = new File(app().getFilesDir(), "photos/" + name);
        // The photos folder may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Names ending in .png are stored losslessly, so the loaded preview can match the
            // source exactly; anything else becomes JPEG at quality 100, which also gives
            // ExifInterface a file it can tag.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The editor receives a plain file Uri, while saves come back as content Uris.
        return Uri.fromFile(file);
    }

    static Bitmap decode(Uri uri) throws Exception {
        // Reading through the ContentResolver opens both file and content Uris.
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static Bitmap shown(Activity activity) {
        // Reads the drawable on every call, so it returns whatever bitmap the preview shows now;
        // it fails if the view holds anything but a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.gpuimage)).getDrawable()).getBitmap();
    }

    /** Each channel of each pixel within the tolerance (JPEG is lossy). */
    static void assertSimilar(Bitmap expected, Bitmap actual, int tolerance) {
        // Sizes are compared first, so the pixel loop never reads past the smaller bitmap.
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                int e = expected.getPixel(x, y);
                int a = actual.getPixel(x, y);
                // Shifts 0, 8 and 16 pick blue, green and red; alpha is never compared.
                for (int shift = 0; shift < 24; shift += 8) {
                    int diff = Math.abs(((e >> shift) & 0xff) - ((a >> shift) & 0xff));
                    assertTrue("pixel " + x + "," + y + ": " + Integer.toHexString(e) + " vs "
                            + Integer.toHexString(a), diff <= tolerance);
                }
            }
        }
    }

    private static ActivityFilters open(Uri photo, ArrayList<SelectedFilters> history) {
        Intent intent = new Intent(app(), ActivityFilters.class);
        // The photo extra is left out when null, to test the screen opening with none.
        if (photo != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photo);
        }
        if (history != null) {
            intent.putParcelableArrayListExtra(FILTER_ARRAY, history);
        }
        ActivityFilters activity = Robolectric.buildActivity(ActivityFilters.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Opens the category row and taps the filter read from source. */
    private static void choose(Activity activity, int category, int row, String source) {
        activity.findViewById(category).performClick();
        // The row's first child is the group that holds the CategoryButtons.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(row)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            CategoryButton button = (CategoryButton) buttons.getChildAt(i);
            if (source.equals(button.getFilterSource())) {
                button.performClick();
                return;
            }
        }
        // Fails the test when no button in the row has that source.
        throw new AssertionError("no button for " + source);
    }

    private static void done(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // Idling delivers the save's result on the main thread.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void filterChangesThePreviewByTheStrengthBar() throws Exception {
        Bitmap original = photo();
        ActivityFilters activity = open(store(original, "photo.png"), null);
        // Before any filter is picked the preview equals the PNG source exactly, tolerance 0.
        assertSimilar(original, shown(activity), 0);

        choose(activity, R.id.btn_filter_cat1, R.id.filter_category_1, "warm.lut");
        SeekBar bar = activity.findViewById(R.id.fxStrenght);
        TextView label = activity.findViewById(R.id.filterIntensity);
        // This filter opens at full strength while 69.jpg opens at 50, so the start value depends
        // on the filter.
        assertEquals(100, bar.getProgress());
        assertEquals("100%", label.getText().toString());
        int grey = shown(activity).getPixel(10, 10);
        int blue = shown(activity).getPixel(200, 10);
        // The warm table shifts colours towards red and away from blue.
        assertTrue(Color.red(grey) > 128 && Color.blue(grey) < 128);
        assertTrue(Color.blue(blue) < 220);

        // At 0 the preview returns exactly to the source.
        bar.setProgress(0);
        assertEquals("0%", label.getText().toString());
        assertSimilar(original, shown(activity), 0);
    }

    @Test
    public void doneSavesWhatThePreviewShowsAndReturnsTheHistory() throws Exception {
        giveInternalRoom();
        ArrayList<SelectedFilters> history = new ArrayList<>();
        history.add(new SelectedFilters("cool.lut", 0.8f));
        // One grey: JPEG keeps flat colours, and the pattern's edges show.
        Bitmap grey = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        ActivityFilters activity = open(store(grey, "grey.png"), history);

        choose(activity, R.id.btn_filter_cat2, R.id.filter_category_2, "69.jpg");
        SeekBar bar = activity.findViewById(R.id.fxStrenght);
        assertEquals(50, bar.getProgress());
        // The returned opacity is the bar value over 100, so 70 comes back as 0.7.
        bar.setProgress(70);
        Bitmap preview = shown(activity);
        done(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result is a new content Uri, not the file Uri passed in.
        assertEquals("content", result.getData().getScheme());
        // Tolerance 8 absorbs JPEG loss in the saved file.
        assertSimilar(preview, decode(result.getData()), 8);

        ArrayList<SelectedFilters> filters = result.getParcelableArrayListExtra(FILTER_ARRAY);
        assertEquals(2, filters.size());
        // The incoming entry comes back first with its opacity unchanged.
        assertEquals("cool.lut", filters.get(0).getFileName());
        assertEquals(0.8f, filters.get(0).getOpacity(), 0f);
        assertEquals("69.jpg", filters.get(1).getFileName());
        assertEquals(0.7f, filters.get(1).getOpacity(), 1e-6f);

        // The editor rebuilds the step from the history at its own save: it must look the same.
        ArrayList<SelectedFilters> step = new ArrayList<>(filters.subList(1, 2));
        // Only the new step is rebuilt, and it is applied to the same grey source, so the result
        // must match the preview exactly.
        List rebuilt = GpuFilterUtil.buildFilters(app(), step);
        assertSimilar(preview, ((FilterOptions) rebuilt.get(0)).apply(grey), 0);
    }

    @Test
    public void backAndDoneWithoutFilterLeaveCancelled() throws Exception {
        Uri uri = store(photo(), "photo.png");
        ActivityFilters activity = open(uri, null);
        // With a category row open the first back only closes it; the second back leaves.
        activity.findViewById(R.id.btn_filter_cat1).performClick();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = open(uri, null);
        // Done without a chosen filter leaves cancelled, with a result intent that carries no
        // data.
        done(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void missingPhotoOrFailedSaveShowsTheError() throws Exception {
        // With no photo extra the screen finishes straight away and shows the load error.
        ActivityFilters activity = open(null, null);
        assertTrue(activity.isFinishing());
        assertEquals(app().getString(R.string.error_load_image), ShadowToast.getTextOfLatestToast());

        // No storage has room, so the save fails.
        activity = open(store(photo(), "photo.png"), null);
        choose(activity, R.id.btn_filter_cat1, R.id.filter_category_1, "rose.lut");
        // No room was registered in this test, so the save fails and the screen finishes cancelled
        // with the save error.
        done(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(app().getString(R.string.save_image_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exifRotatedPhotoComesBackUprightOnce() throws Exception {
        giveInternalRoom();
        // Stored sideways, 80x40: red on the left, green on the right; the tag turns it 90 degrees.
        Bitmap sideways = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        sideways.eraseColor(Color.RED);
        for (int y = 0; y < 40; y++) {
            for (int x = 40; x < 80; x++) {
                sideways.setPixel(x, y, Color.GREEN);
            }
        }
        Uri uri = store(sideways, "sideways.jpg");
        // The tag goes into the file only; the stored pixels stay 80 wide and 40 high.
        ExifInterface exif = new ExifInterface(new File(uri.getPath()));
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        ActivityFilters activity = open(uri, null);
        Bitmap preview = shown(activity);
        // The preview is already upright, 40 by 80, so the tag is applied while loading.
        assertEquals(40, preview.getWidth());
        assertEquals(80, preview.getHeight());
        choose(activity, R.id.btn_filter_cat2, R.id.filter_category_2, "mono.lut");
        // Strength 0 leaves the colours as they are, so only the turn decides where red and green
        // end up.
        activity.<SeekBar>findViewById(R.id.fxStrenght).setProgress(0);
        done(activity);

        Uri saved = shadowOf(activity).getResultIntent().getData();
        Bitmap upright = decode(saved);
        assertEquals(40, upright.getWidth());
        assertEquals(80, upright.getHeight());
        // A quarter turn clockwise moves the left red half to the top and the right green half to
        // the bottom of the 40 by 80 image.
        assertTrue(Color.red(upright.getPixel(20, 10)) > 200 && Color.green(upright.getPixel(20, 10)) < 60);
        assertTrue(Color.green(upright.getPixel(20, 70)) > 200 && Color.red(upright.getPixel(20, 70)) < 60);
        // The saved file is expected to report orientation 0, so a reader that honours the tag
        // will not turn the upright pixels a second time.
        assertEquals(0, ExifHelper.getOrientation(app(), saved));
    }
}
