/*
 * Drives MainActivity through Robolectric on a generated photo, saves through the menu and format
 * dialog, and decodes the file handed to ShareActivity to check exact pixels. AsyncTask work is
 * caught in the background list instead of running, and idle() drains it together with the main
 * looper, so every helper that acts (open, click, pressOk, drag, save) ends with idle and its
 * assertions see finished work. setUp fixes the conditions all tests rely on: an executor that
 * queues, ample free storage, PNG saving, a green stored background and the red-and-blue photo.
 */
package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.graphics.RectF;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;

import app.ads.PreferenceHelper;
import app.styleables.TextOverlay;

import com.lannerel.instasizenocrop.view.SquareImageView;

import com.lannerel.instasizenocrop.objects.SelectedFilters;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor on a 200x100 photo, red on the left half and blue on the right, over a green
 * background; saved as PNG, so the pixels of the file can be compared exactly.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestBase {
    /**
     * Opaque colours compared as whole ARGB ints, which only lossless PNG output keeps exact.
     */
    private static final int RED = Color.RED;
    private static final int BLUE = Color.BLUE;
    private static final int GREEN = Color.GREEN;

    /** The AsyncTasks' background work, run by idle(). */
    private final List<Runnable> background = new ArrayList<>();
    private Uri photo;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Tasks are only queued here; nothing runs until idle() takes them from the list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // 50000 of 100000 blocks free leaves room for saving; the storage test later drops this to
        // 10 to get the full-storage dialog.
        ShadowStatFs.registerStats(app().getFilesDir(), 100000, 50000, 50000);
        // Makes saves write PNG, which the exact pixel comparisons need.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("insta_png", true).commit();
        // The square around a photo that does not fill it is this green, so any green pixel in a
        // saved file shows uncovered background.
        PreferenceHelper.setBackgroundColor(app(), GREEN);
        photo = writePhoto("photo.png", RED, BLUE);
    }

    private Uri writePhoto(String name, int left, int right) throws Exception {
        return writePhoto(name, 200, 100, left, right);
    }

    /** A PNG, or a JPEG when the name ends in .jpg. */
    private Uri writePhoto(String name, int width, int height, int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // i % width is the column: with width 200, columns 0 to 99 take the left colour and
            // 100 to 199 the right.
            pixels[i] = i % width < width / 2 ? left : right;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return writePhoto(name, bitmap);
    }

    private Uri writePhoto(String name, Bitmap bitmap) throws Exception {
        File file = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 still leaves JPEG lossy, which is why the JPEG test checks channels
            // against thresholds instead of exact colours.
            bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Runs the tasks and the main looper, animations included, until nothing is left. */
    private void idle() {
        // Looper callbacks can start new tasks whose work lands back in the list, so the loop
        // repeats until a pass leaves it empty.
        do {
            while (!background.isEmpty()) {
                // remove(0) runs tasks in the order they were queued.
                background.remove(0).run();
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
        } while (!background.isEmpty());
    }

    private MainActivity open(Uri uri) {
        // A null uri still goes in as the extra, which the load-error test relies on.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("sourceUri", uri);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before any touch.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pressOk() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Saves through the menu and the format dialog; the file the share screen is given. */
    private Bitmap save() throws Exception {
        // The format dialog appears between the menu item and the save, so OK must be pressed
        // before the file exists.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        pressOk();
        // getNextStartedActivity takes the intent off the queue, so any other screen the test
        // opened must already be taken, and each save() gets a fresh share intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        try (InputStream in = app().getContentResolver().openInputStream(share.getData())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and there is no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags across the view in small steps, from (x, y) by (dx, dy). */
    private void drag(View view, float x, float y, float dx, float dy) {
        // The ten moves each cover a tenth of the way, then the UP lands at the end point before
        // idle.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle();
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Only exact ARGB matches count, so blended edge pixels are not included.
                if (bitmap.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void photoSavesWholeInTheSquareOnTheStoredColour() throws Exception {
        open(photo);
        Bitmap saved = save();

        // The 200x100 photo sits in a 200x200 square, leaving 50 px bands above and below it.
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());
        // (100, 20) and (100, 180) fall in those bands; at y 100 column 20 is red and column 180
        // blue.
        assertEquals(GREEN, saved.getPixel(100, 20));
        assertEquals(RED, saved.getPixel(20, 100));
        assertEquals(BLUE, saved.getPixel(180, 100));
        assertEquals(GREEN, saved.getPixel(100, 180));
    }

    @Test
    public void missingOrUnreadablePhotoShowsTheLoadErrorAndCloses() {
        // A null source Uri is the missing case; the next open uses a file that was never written.
        open(null);
        assertTrue(activity.isFinishing());
        assertEquals(app().getString(R.string.error_load_image), ShadowToast.getTextOfLatestToast());

        // Cleared so the second toast checked is the new one, not the first left over.
        ShadowToast.reset();
        open(Uri.fromFile(new File(app().getFilesDir(), "none.png")));
        assertTrue(activity.isFinishing());
        assertEquals(app().getString(R.string.error_load_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotateTurnsTheSavedPhotoAQuarterClockwise() throws Exception {
        open(photo);
        // Turned a quarter clockwise, the photo stands 100 wide and 200 tall with its red half on
        // top; x 20 lies outside it, in the green.
        click(R.id.btn_rotate);
        Bitmap saved = save();

        assertEquals(RED, saved.getPixel(100, 20));
        assertEquals(BLUE, saved.getPixel(100, 180));
        assertEquals(GREEN, saved.getPixel(20, 100));
    }

    @Test
    public void flipMirrorsTheSavedPhotoAndResetUndoesIt() throws Exception {
        open(photo);
        click(R.id.btn_flip);
        Bitmap flipped = save();
        assertEquals(BLUE, flipped.getPixel(20, 100));
        assertEquals(RED, flipped.getPixel(180, 100));

        // Reset must undo the flip, bringing red back on the left.
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        idle();
        Bitmap reset = save();
        assertEquals(RED, reset.getPixel(20, 100));
        assertEquals(BLUE, reset.getPixel(180, 100));
    }

    @Test
    public void draggedPhotoIsSavedWhereItWasMoved() throws Exception {
        open(photo);
        View square = activity.findViewById(R.id.squareImageView);
        // Starts at the view's centre, so the press lands on the photo, and moves 60 view pixels
        // to the right.
        drag(square, square.getWidth() / 2f, square.getHeight() / 2f, 60, 0);
        Bitmap saved = save();

        // About 40 px to the right in the 200 px file.
        assertEquals(GREEN, saved.getPixel(20, 100));
        assertEquals(RED, saved.getPixel(70, 100));
        assertEquals(BLUE, saved.getPixel(190, 100));
    }

    private void doubleTap() {
        View square = activity.findViewById(R.id.squareImageView);
        for (int i = 0; i < 2; i++) {
            // DOWN and UP at the centre, then 100 ms of looper time, form one tap; two of them
            // close together make the double tap.
            touch(square, MotionEvent.ACTION_DOWN, square.getWidth() / 2f, square.getHeight() / 2f);
            touch(square, MotionEvent.ACTION_UP, square.getWidth() / 2f, square.getHeight() / 2f);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        idle();
    }

    @Test
    public void doubleTapZoomsThePhotoToFillTheSquare() throws Exception {
        open(photo);
        doubleTap();
        Bitmap saved = save();

        // Zoomed to fill, the photo covers the former green bands: (60, 10) is red and (140, 190)
        // blue.
        assertEquals(RED, saved.getPixel(60, 10));
        assertEquals(BLUE, saved.getPixel(140, 190));
    }

    @Test
    public void doubleTapOnATurnedPhotoInItsOwnShapeKeepsItWhole() throws Exception {
        // A red band down the left fifth of a blue photo.
        Bitmap band = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        band.eraseColor(BLUE);
        Canvas canvas = new Canvas(band);
        canvas.clipRect(0, 0, 40, 100);
        canvas.drawColor(RED);
        open(writePhoto("band.png", band));
        // Own shape first, then the turn, so the output is the turned photo's shape with nothing
        // around it.
        click(R.id.btn_aspect);
        click(R.id.btn_rotate);
        doubleTap();
        Bitmap saved = save();

        // Already filling its own shape, the photo stays whole: the band is at the top.
        assertEquals(RED, saved.getPixel(50, 10));
    }

    @Test
    public void aspectButtonSavesThePhotoInItsOwnShape() throws Exception {
        open(photo);
        // Own shape means the file takes the photo's 200x100 and no background band.
        click(R.id.btn_aspect);
        Bitmap saved = save();

        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        assertEquals(RED, saved.getPixel(20, 50));
    }

    @Test
    public void pickedColourIsStoredAndSurroundsThePhoto() throws Exception {
        open(photo);
        click(R.id.btn_color);
        // With automatic background on, the colours found in the photo are offered.
        dialog().findViewById(R.id.first_color).performClick();
        pressOk();
        int picked = PreferenceHelper.getBackgroundColor(app());
        // The two colours found in the photo are red and blue, so the first offer must be one of
        // them.
        assertTrue(picked == RED || picked == BLUE);

        // The stored colour, not the green from setUp, now fills the band above the photo.
        assertEquals(picked, save().getPixel(100, 20));
    }

    @Test
    public void eyedropperTakesTheColourUnderTheRing() throws Exception {
        open(photo);
        click(R.id.btn_picker);
        View square = activity.findViewById(R.id.squareImageView);
        // From the centre, 60 px to the left puts the ring over the red half.
        drag(square, square.getWidth() / 2f, square.getHeight() / 2f, -60, 0);
        // The second click ends the eyedropper, and only then is the picked colour stored and
        // checked.
        click(R.id.btn_picker);

        assertEquals(RED, PreferenceHelper.getBackgroundColor(app()));
        assertEquals(RED, save().getPixel(100, 20));
    }

    @Test
    public void patternFromTheGridFillsTheBackground() throws Exception {
        open(photo);
        click(R.id.btn_pattern);
        GridView grid = activity.findViewById(R.id.patternGridView);
        // The view may be null here; position 0 picks the first pattern.
        grid.performItemClick(null, 0, 0);
        idle();
        // Picking a pattern closes the grid.
        assertEquals(View.GONE, activity.findViewById(R.id.patternGridLayout).getVisibility());

        Bitmap saved = save();
        int pixel = saved.getPixel(100, 20);
        // patterns/1.jpg is reddish, the stored colour green.
        assertTrue(Color.red(pixel) > Color.green(pixel));
        // The pattern only replaces the background; the photo itself is saved unchanged.
        assertEquals(RED, saved.getPixel(20, 100));
    }

    @Test
    public void photoBackgroundShowsThePhotoAndTheSliderBlursIt() throws Exception {
        open(photo);
        click(R.id.btn_photo_bg);
        Bitmap sharp = save();
        // The photo covers the square behind itself: red above its red half, blue above the blue.
        assertEquals(RED, sharp.getPixel(60, 20));
        assertEquals(BLUE, sharp.getPixel(140, 20));

        // The second click opens the background's slider, which is dragged from x 1 to width - 1,
        // its full range.
        click(R.id.btn_photo_bg);
        View slider = activity.findViewById(R.id.blurSlider);
        touch(slider, MotionEvent.ACTION_DOWN, 1, 10);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() - 1, 10);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() - 1, 10);
        int edge = save().getPixel(100, 20);
        // At x 100 the blur mixes the red and blue halves, so both channels must be above 40.
        assertTrue(Color.red(edge) > 40 && Color.blue(edge) > 40);
    }

    @Test
    public void otherPhotoPickedForTheBackgroundIsSavedAndShownBehindThePhoto() throws Exception {
        open(photo);
        click(R.id.btn_photo_other);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app().getFilesDir(), "missing.png"))));
        idle();
        assertEquals(app().getString(R.string.error_load_image), ShadowToast.getTextOfLatestToast());
        // After the failed pick the stored green is still the background.
        assertEquals(GREEN, save().getPixel(60, 20));

        // The flip comes before the second pick, and the new background must still follow it.
        click(R.id.btn_flip);
        click(R.id.btn_photo_other);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(writePhoto("other.png", Color.YELLOW, Color.CYAN)));
        idle();
        // The other photo covers the square, mirrored like the photo: cyan on the left, yellow right.
        Bitmap sharp = save();
        assertEquals(Color.CYAN, sharp.getPixel(60, 20));
        assertEquals(Color.YELLOW, sharp.getPixel(140, 20));
        // The preview must agree with the saved file, read at the same fractions of the square.
        assertEquals(Color.CYAN, previewAt(0.3f, 0.1f));
        assertEquals(Color.YELLOW, previewAt(0.7f, 0.1f));

        View slider = activity.findViewById(R.id.blurSlider);
        touch(slider, MotionEvent.ACTION_DOWN, 1, 10);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() - 1, 10);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() - 1, 10);
        int edge = save().getPixel(100, 20);
        int shown = previewAt(0.5f, 0.1f);
        for (int mixed : new int[]{edge, shown}) {
            // Yellow and cyan both carry full green, so the blurred mix keeps green above 200
            // while red and blue each come from one side.
            assertTrue(Color.red(mixed) > 40 && Color.blue(mixed) > 40 && Color.green(mixed) > 200);
        }

        // The photo's own background (red and blue, no green) replaces it, in the file too.
        click(R.id.btn_photo_bg);
        // Red and blue have no green, so a low green channel in both file and preview shows the
        // other photo is gone.
        assertTrue(Color.green(save().getPixel(60, 20)) < 40 && Color.green(previewAt(0.3f, 0.1f)) < 40);
    }

    @Test
    public void stickerFromTheGridIsSavedOverThePhoto() throws Exception {
        open(photo);
        click(R.id.btn_sticker);
        GridView grid = activity.findViewById(R.id.stickerGridView);
        grid.performItemClick(null, 0, 0);
        idle();

        // stickers/emoji/1.png is a dark red disc on transparency.
        assertTrue(count(save(), Color.rgb(45, 20, 20)) > 50);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void addedTextIsSavedAtThePreviewSize() throws Exception {
        open(photo);
        click(R.id.btn_text);
        ((EditText) dialog().findViewById(R.id.textdraw)).setText("MMMM");
        pressOk();
        Bitmap saved = save();

        // White is the default text colour; its width is the preview's, brought to the file's scale.
        int left = 200;
        // left starts at 200 and right at 0, so if no white pixel is found right - left is -200
        // and the assertion fails.
        int right = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (saved.getPixel(x, y) == Color.WHITE) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        SquareImageView square = activity.findViewById(R.id.squareImageView);
        TextOverlay text = (TextOverlay) square.texts.get(0);
        // The text's width in preview pixels × 200 / preview width is its expected width in the
        // file, within 15 %.
        float expected = text.getPaint().measureText("MMMM") * 200 / square.getSquareInfo().getPreviewWidth();
        assertEquals(expected, right - left, expected * 0.15);
    }

    @Test
    public void touchedTextTakesTheTextToolsUntilDeleted() throws Exception {
        open(photo);
        click(R.id.btn_text);
        ((EditText) dialog().findViewById(R.id.textdraw)).setText("MMMM");
        pressOk();
        // A tap on the text's centre selects it, which shows the text toolbar.
        tapText();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textToolbar).getVisibility());

        click(R.id.btn_text_color);
        dialog().findViewById(R.id.black_color).performClick();
        pressOk();
        // Saving ends the selection.
        assertTrue(count(save(), Color.BLACK) > 30);
        assertEquals(View.GONE, activity.findViewById(R.id.textToolbar).getVisibility());

        tapText();
        // Deleting the selected text also hides the toolbar, and no black is left to save.
        click(R.id.btn_text_delete);
        assertEquals(View.GONE, activity.findViewById(R.id.textToolbar).getVisibility());
        assertEquals(0, count(save(), Color.BLACK));
    }

    @Test
    public void filterAndAdjustResultsReplaceThePreviewAndAreReappliedOnSave() throws Exception {
        open(photo);
        click(R.id.btn_filters);
        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityFilters.class.getName(), filters.getComponent().getClassName());
        // The filter screen is given the current photo Uri as its output.
        assertEquals(photo, filters.getParcelableExtra("output"));

        Uri grey = writePhoto("filtered.png", Color.GRAY, Color.GRAY);
        ArrayList<SelectedFilters> history = new ArrayList<>();
        history.add(new SelectedFilters(1f, 0.4f, 1f, 0f, 5000f, 0.7f));
        // The result's data replaces the preview, and its history list is kept for later screens
        // and the save.
        shadowOf(activity).receiveResult(filters, Activity.RESULT_OK, new Intent().setData(grey)
                .putParcelableArrayListExtra("com.lannerel.instasizenocrop.FilterArray", history));
        idle();
        assertEquals(Color.GRAY, previewCentre());

        click(R.id.btn_adjust);
        Intent adjust = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityAdjust.class.getName(), adjust.getComponent().getClassName());
        // Adjust starts from the filtered image and is handed the one-entry history received from
        // the filter screen.
        assertEquals(grey, adjust.getParcelableExtra("output"));
        assertEquals(1, adjust.getParcelableArrayListExtra("com.lannerel.instasizenocrop.FilterArray").size());
        // A cancelled result must leave the preview as it was.
        shadowOf(activity).receiveResult(adjust, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertEquals(Color.GRAY, previewCentre());

        // The original photo, brightened by the history's 0.4.
        assertEquals(Color.rgb(255, 102, 102), save().getPixel(20, 100));
    }

    @Test
    public void filterResultOfATurnedPhotoIsSavedTheSameWayUp() throws Exception {
        // Stored on its side: EXIF orientation 6 turns it a quarter clockwise, red on top.
        Uri turned = writePhoto("turned.jpg", RED, BLUE);
        ExifInterface exif = new ExifInterface(new File(app().getFilesDir(), "turned.jpg").getPath());
        // EXIF orientation 6 means a quarter turn clockwise, so the photo displays 100 wide and
        // 200 tall with red on top.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        open(turned);
        click(R.id.btn_filters);
        Intent filters = shadowOf(activity).getNextStartedActivity();
        // The filter screen's result comes upright.
        Uri upright = writePhoto("upright.png", 100, 200, Color.GRAY, Color.GRAY);
        shadowOf(activity).receiveResult(filters, Activity.RESULT_OK, new Intent().setData(upright));
        idle();

        Bitmap saved = save();
        // The upright 100x200 photo leaves green at x 20; JPEG loss is why the top and bottom use
        // thresholds, red on top and blue below.
        assertEquals(GREEN, saved.getPixel(20, 100));
        assertTrue(Color.red(saved.getPixel(100, 20)) > 200 && Color.blue(saved.getPixel(100, 20)) < 50);
        assertTrue(Color.blue(saved.getPixel(100, 180)) > 200 && Color.red(saved.getPixel(100, 180)) < 50);
    }

    private void tapText() {
        SquareImageView square = activity.findViewById(R.id.squareImageView);
        // The overlay's own bounds give the point to tap, so the tap lands on the text wherever it
        // was placed.
        RectF bounds = ((TextOverlay) square.texts.get(0)).getBounds();
        touch(square, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY());
        touch(square, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY());
        idle();
    }

    private int previewCentre() {
        return previewAt(0.5f, 0.5f);
    }

    /** The preview's pixel at a fraction of the centred square crop. */
    private int previewAt(float fx, float fy) {
        View square = activity.findViewById(R.id.squareImageView);
        Bitmap shown = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);
        square.draw(new Canvas(shown));
        // The square is the largest centred square in the view; e.g. a 480x600 view gives side
        // 480, offset 0 across and 60 down.
        int side = Math.min(square.getWidth(), square.getHeight());
        return shown.getPixel((int) ((square.getWidth() - side) / 2 + fx * side),
                (int) ((square.getHeight() - side) / 2 + fy * side));
    }

    @Test
    public void backClosesAnOpenGridThenAsksBeforeLeaving() {
        open(photo);
        click(R.id.btn_pattern);
        // The first back only closes the open pattern grid, with no dialog.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.patternGridLayout).getVisibility());
        assertEquals(null, ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        // The second back asks first; OK confirms and the activity finishes.
        pressOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullStorageShowsItsDialogAndAFailedSaveItsError() throws Exception {
        open(photo);
        // Only 10 blocks free makes the save stop at the storage message instead of the format
        // dialog.
        ShadowStatFs.registerStats(app().getFilesDir(), 100000, 10, 10);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals(app().getString(R.string.storage_free_space_error_text), message.getText().toString());

        ShadowStatFs.registerStats(app().getFilesDir(), 100000, 50000, 50000);
        // Free space is restored, but the source file is deleted so the save itself fails.
        new File(app().getFilesDir(), "photo.png").delete();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        pressOk();
        assertEquals(app().getString(R.string.save_image_error), ShadowToast.getTextOfLatestToast());
        // A failed save starts no share screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
