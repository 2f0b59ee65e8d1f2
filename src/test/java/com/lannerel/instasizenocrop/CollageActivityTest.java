/*
 * Drives the collage screen end to end under Robolectric, from two-colour test photos to the
 * picture handed to the share screen. AsyncTask work is queued in background instead of run, and
 * idle drains that queue and the main looper in turns, so every action is followed by idle before
 * views are read. The tests check frame geometry, border insets, flips, swaps, a two-finger turn,
 * reset, border colour, pattern and sticker. save goes through the menu and the format dialog and
 * returns the intent started next; savedCollage decodes the picture that intent points to. Colour
 * checks use a loose channel sum so JPEG error does not fail them.
 */
package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.lannerel.instasizenocrop.objects.SelectedImages;

import model.CollageItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import touch.TouchImageView;

/**
 * Native graphics mode so drawing, compressing and decoding touch real pixels, which every colour
 * check needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest extends AppTestBase {
    /**
     * Number of shadow StatFs blocks in one megabyte, whatever the shadow's block size; setUp
     * multiplies it to state space in megabytes.
     */
    private static final int BLOCKS_PER_MB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
    /** Side of the saved collage. */
    private static final int OUT = 1920;
    /**
     * Must match the app's declared FileProvider authority, or getUriForFile throws for the
     * content photo.
     */
    private static final String AUTHORITY = "com.lannerel.instasizenocrop.fileprovider";

    private CollageActivity activity;
    /** The load and save tasks' background work, run by idle. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() {
        // Tasks handed to AsyncTask are queued instead of run, so a test decides when background
        // work happens; closingDuringTheLoadCancelsIt relies on this to destroy the screen before
        // its load has run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Gives the files folder 500 MB of total and free space, so any StatFs read on it sees a
        // fixed large figure.
        ShadowStatFs.registerStats(app().getFilesDir(), 100000, 500 * BLOCKS_PER_MB,
                500 * BLOCKS_PER_MB);
    }

    /**
     * A 200x100 photo whose left half is one colour and right half another, so a mirrored copy
     * can be told apart. The first is handed over through the app's FileProvider, the others as
     * file Uris.
     */
    private Uri photo(String name, int left, int right, boolean content) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Only the left half, columns 0 to 99, takes the left colour.
        canvas.clipRect(0, 0, 100, 100);
        canvas.drawColor(left);
        // A fresh Canvas, because clipRect only narrows the current clip: clipping the first
        // canvas to the right half would meet the left-half clip and leave nothing to draw.
        canvas = new Canvas(bitmap);
        canvas.clipRect(100, 0, 200, 100);
        canvas.drawColor(right);
        // getUriForFile only accepts files inside a root the provider declares, and throws for
        // others.
        File dir = new File(app().getFilesDir(), "temp");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return content
                ? FileProvider.getUriForFile(app(), AUTHORITY, file)
                : Uri.fromFile(file);
    }

    /** Opens the screen the way the pickers do, with three photos, and lets the load finish. */
    private void openWithThreePhotos() throws IOException {
        ArrayList<SelectedImages> list = new ArrayList<>();
        // Only photo a goes through a content Uri, so both Uri kinds are loaded; a has two colours
        // so its orientation shows, while b and c are solid.
        list.add(new SelectedImages(photo("a", Color.RED, Color.GREEN, true).toString(), 0));
        list.add(new SelectedImages(photo("b", Color.BLUE, Color.BLUE, false).toString(), 0));
        list.add(new SelectedImages(photo("c", Color.MAGENTA, Color.MAGENTA, false).toString(), 0));
        Intent intent = new Intent(app(), CollageActivity.class)
                .putParcelableArrayListExtra("uriList", list);
        // setup() runs the screen through create, start, resume and visible, so it is laid out
        // before idle lets the queued load finish.
        activity = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
        idle();
    }

    /** Runs the main looper, timers included, and the background work, until all is done. */
    private void idle() {
        // Background work can post to the main looper and main-looper work can queue new tasks, so
        // the two are drained in turns until a pass leaves no task queued. idleFor with one second
        // also runs delayed messages due within that second.
        do {
            while (!background.isEmpty()) {
                background.remove(0).run();
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (!background.isEmpty());
    }

    /**
     * Keeps only the TouchImageView children of the canvas, in child order, which is the order the
     * tests call first, second and third photo; any other children are skipped.
     */
    private List<TouchImageView> photoViews() {
        ViewGroup container = activity.findViewById(R.id.viewContainer);
        List<TouchImageView> views = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TouchImageView) {
                views.add((TouchImageView) container.getChildAt(i));
            }
        }
        return views;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * A down and an up at the same instant at (10, 10), inside the view; the tests use it to pick
     * the photo the flip and swap buttons act on.
     */
    private void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /**
     * Casts Robolectric's latest shown dialog; it must be an AppCompat AlertDialog, or the cast
     * throws.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Save, format dialog OK, and the picture the share screen is handed. */
    private Intent save() {
        // The save item shows the format dialog; its positive button starts the save, and after
        // idle the share screen is the next activity started.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Bitmap savedCollage() throws IOException {
        Intent share = save();
        // The share Uri has the content scheme, so it is opened through the resolver and not as a
        // file.
        try (InputStream in = app().getContentResolver().openInputStream(share.getData())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Near enough to pass a JPEG round trip. */
    private static boolean close(int expected, int actual) {
        // Sums the absolute red, green and blue differences and calls it close under 60; expected
        // red (255, 0, 0) against (240, 10, 5) sums to 30 and passes. Alpha is not compared.
        return Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 60;
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected %08x, was %08x", expected, actual),
                close(expected, actual));
    }

    @Test
    public void opensOnePhotoViewPerFrameOfTheDefaultLayout() throws IOException {
        openWithThreePhotos();
        View canvas = activity.findViewById(R.id.viewContainer);
        // The canvas is the screen width less the preview padding on each side; c, that width, is
        // what every expected frame is derived from.
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.previewPadding);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels - 2 * padding,
                canvas.getWidth());
        int c = canvas.getWidth();

        List<TouchImageView> views = photoViews();
        assertEquals(3, views.size());
        // One wide frame on top, two squares below.
        assertFrame(views.get(0), 0, 0, c, c / 2);
        assertFrame(views.get(1), 0, c / 2, c / 2, c / 2);
        assertFrame(views.get(2), c / 2, c / 2, c / 2, c / 2);
    }

    private static void assertFrame(TouchImageView view, int x, int y, int w, int h) {
        CollageItem item = view.getItemData();
        // One pixel of slack, so a halved side such as c / 2 may be rounded either way by the
        // layout.
        assertEquals(x, item.getFrameLeft(), 1);
        assertEquals(y, item.getFrameTop(), 1);
        assertEquals(w, item.getFrameWidth(), 1);
        assertEquals(h, item.getFrameHeight(), 1);
        // The view itself must also be laid out at its frame's size, not just carry the frame in
        // its data.
        assertEquals(w, view.getWidth(), 1);
        assertEquals(h, view.getHeight(), 1);
    }

    @Test
    public void aChosenLayoutMovesThePhotosIntoItsFrames() throws IOException {
        openWithThreePhotos();
        int c = activity.findViewById(R.id.viewContainer).getWidth();
        // Opens the layout picker; for three photos it must list six layouts.
        click(R.id.btn_collage_grid);
        LinearLayout thumbs = activity.findViewById(R.id.grid_thumb_list);
        assertEquals(6, thumbs.getChildCount());

        // The second thumbnail: two squares on the left, one tall frame on the right.
        thumbs.getChildAt(1).findViewById(R.id.grid_layout).performClick();
        idle();

        // The photos keep their order in the new layout: the first two take the left squares, the
        // third the tall frame on the right.
        List<TouchImageView> views = photoViews();
        assertFrame(views.get(0), 0, 0, c / 2, c / 2);
        assertFrame(views.get(1), 0, c / 2, c / 2, c / 2);
        assertFrame(views.get(2), c / 2, 0, c / 2, c);
    }

    /**
     * Every 3-photo layout, with a border that does not divide evenly: an edge on the canvas side
     * is inset by the whole border, and the two insets at a seam add up to the whole border.
     */
    @Test
    public void bordersAreEquallyWideAtTheEdgesAndAtEverySeam() throws IOException {
        openWithThreePhotos();
        int c = activity.findViewById(R.id.viewContainer).getWidth();
        ((SeekBar) activity.findViewById(R.id.border_size)).setProgress(22);
        float border = 22 * activity.getResources().getDisplayMetrics().density;
        // The border is set before the picker opens, so every layout applied in the loop is
        // checked with it.
        click(R.id.btn_collage_grid);
        LinearLayout thumbs = activity.findViewById(R.id.grid_thumb_list);
        for (int t = 0; t < thumbs.getChildCount(); t++) {
            thumbs.getChildAt(t).findViewById(R.id.grid_layout).performClick();
            idle();
            List<CollageItem> items = new ArrayList<>();
            for (TouchImageView view : photoViews()) {
                items.add(view.getItemData());
            }
            for (CollageItem a : items) {
                // Insets and edges share the index order left, top, right, bottom, so side picks
                // the matching pair.
                float[] inset = {a.getCropLeft(), a.getCropTop(), a.getCropRight(),
                        a.getCropBottom()};
                int[] edge = {a.getFrameLeft(), a.getFrameTop(),
                        a.getFrameLeft() + a.getFrameWidth(), a.getFrameTop() + a.getFrameHeight()};
                for (int side = 0; side < 4; side++) {
                    String where = "layout " + t + ", side " + side;
                    // An edge within one pixel of 0 or c lies on the canvas side, so its own inset
                    // must be the whole border, within 0.01.
                    if (edge[side] <= 1 || edge[side] >= c - 1) {
                        assertEquals(where, border, inset[side], 0.01f);
                        continue;
                    }
                    // Any other edge is a seam: the photo across it must exist, and its inset on
                    // the facing side plus this one must make the whole border, for example 11 +
                    // 11 or 10.5 + 11.5 for a border of 22.
                    CollageItem b = neighbour(items, a, side);
                    assertNotNull(where, b);
                    // The facing side is the opposite one: left meets the neighbour's right, top
                    // its bottom, right its left, bottom its top.
                    float opposite = side == 0 ? b.getCropRight() : side == 1 ? b.getCropBottom()
                            : side == 2 ? b.getCropLeft() : b.getCropTop();
                    assertEquals(where, border, inset[side] + opposite, 0.01f);
                }
            }
        }
    }

    /** The item across the given side of a, the one whose opposite edge meets it. */
    private static CollageItem neighbour(List<CollageItem> items, CollageItem a, int side) {
        // here is a's edge on the given side and there b's opposite edge; they must meet within a
        // pixel. overlaps requires their spans along that edge to share more than a pixel, so a
        // photo that only touches at a corner is not taken. The b != a test keeps a from matching
        // itself.
        for (CollageItem b : items) {
            int here;
            int there;
            boolean overlaps;
            if (side == 0 || side == 2) {
                here = side == 0 ? a.getFrameLeft() : a.getFrameLeft() + a.getFrameWidth();
                there = side == 0 ? b.getFrameLeft() + b.getFrameWidth() : b.getFrameLeft();
                overlaps = b.getFrameTop() < a.getFrameTop() + a.getFrameHeight() - 1
                        && a.getFrameTop() < b.getFrameTop() + b.getFrameHeight() - 1;
            } else {
                here = side == 1 ? a.getFrameTop() : a.getFrameTop() + a.getFrameHeight();
                there = side == 1 ? b.getFrameTop() + b.getFrameHeight() : b.getFrameTop();
                overlaps = b.getFrameLeft() < a.getFrameLeft() + a.getFrameWidth() - 1
                        && a.getFrameLeft() < b.getFrameLeft() + b.getFrameWidth() - 1;
            }
            if (b != a && overlaps && Math.abs(here - there) <= 1) {
                return b;
            }
        }
        // No photo meets that edge; the caller's assertNotNull then fails naming the layout and
        // side.
        return null;
    }

    @Test
    public void saveEndsInTheShareScreenWithA1920SquareImage() throws IOException {
        openWithThreePhotos();
        Intent share = save();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen gets a content Uri, not a file path.
        assertEquals("content", share.getData().getScheme());
        try (InputStream in = app().getContentResolver().openInputStream(share.getData())) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(OUT, saved.getWidth());
            assertEquals(OUT, saved.getHeight());
            // The top frame holds the first photo, red on the left and green on the right.
            assertColor(Color.RED, saved.getPixel(OUT / 4, OUT / 4));
            assertColor(Color.GREEN, saved.getPixel(OUT * 3 / 4, OUT / 4));
            // The lower quarters fall in the second and third photos' squares, each one colour
            // throughout.
            assertColor(Color.BLUE, saved.getPixel(OUT / 4, OUT * 3 / 4));
            assertColor(Color.MAGENTA, saved.getPixel(OUT * 3 / 4, OUT * 3 / 4));
        }
        // Once the share screen is started, the collage screen is finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFlippedPhotoIsSavedMirrored() throws IOException {
        openWithThreePhotos();
        // The tap picks the first photo, so the flip mirrors it; its top frame must then show
        // green on the left and red on the right.
        tap(photoViews().get(0));
        click(R.id.btn_collage_flip_h);

        Bitmap saved = savedCollage();
        assertColor(Color.GREEN, saved.getPixel(OUT / 4, OUT / 4));
        assertColor(Color.RED, saved.getPixel(OUT * 3 / 4, OUT / 4));
    }

    @Test
    public void aFlippedPhotoSwappedWithAnotherIsRefittedUnmirrored() throws IOException {
        openWithThreePhotos();
        // The second photo is picked and flipped before the swap; being solid blue, its flip
        // leaves no mark of its own. The tap on the first view then completes the swap with it.
        tap(photoViews().get(1));
        click(R.id.btn_collage_flip_h);
        click(R.id.btn_collage_swap);
        tap(photoViews().get(0));

        // The red and green photo now fills the lower left square, red on the left as it shows.
        Bitmap saved = savedCollage();
        // OUT / 8 and OUT * 3 / 8 are the centres of the left and right halves of the lower left
        // square.
        assertColor(Color.RED, saved.getPixel(OUT / 8, OUT * 3 / 4));
        assertColor(Color.GREEN, saved.getPixel(OUT * 3 / 8, OUT * 3 / 4));
    }

    /** A two-finger event with the fingers at (x0, y0) and (x1, y1). */
    private static MotionEvent fingers(int action, float x0, float y0, float x1, float y1) {
        // Pointer ids 0 and 1 stay the same across events so the view can follow each finger; the
        // down and event times are both the current uptime.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        float[] xy = {x0, y0, x1, y1};
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Two pointers, no meta or button state, a precision of 1 on both axes, and device, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(t, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aTurnHeldWithTheFingersCloseTogetherDoesNotSpin() throws IOException {
        openWithThreePhotos();
        TouchImageView view = photoViews().get(0);
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The first finger goes down 50 px left of centre, then the second 50 px right; the
        // pointer index 1 in the shifted bits marks the pointer-down as the second finger's.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 50, cy, 0));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy));
        // A quarter turn clockwise, then the fingers come closer than the pinch threshold.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, cx, cy - 50, cx, cy + 50));
        // The same close-together position is sent twice, so the test also covers a move that
        // changes nothing.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, cx, cy - 30, cx, cy + 30));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, cx, cy - 30, cx, cy + 30));

        // The left (red) half of the photo has turned to the top.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view with its current transform into a bitmap of its own size, so the pixels
        // show what the screen would show.
        view.draw(new Canvas(shown));
        assertColor(Color.RED, shown.getPixel((int) cx, (int) cy - 10));
        assertColor(Color.GREEN, shown.getPixel((int) cx, (int) cy + 10));
    }

    @Test
    public void resetUndoesAFlipInTheSavedFile() throws IOException {
        openWithThreePhotos();
        tap(photoViews().get(0));
        click(R.id.btn_collage_flip_h);
        // Reset goes through the options menu; the saved top frame must then show the unflipped
        // photo again.
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        idle();

        Bitmap saved = savedCollage();
        assertColor(Color.RED, saved.getPixel(OUT / 4, OUT / 4));
        assertColor(Color.GREEN, saved.getPixel(OUT * 3 / 4, OUT / 4));
    }

    @Test
    public void theBorderColourPickedShowsInTheGaps() throws IOException {
        openWithThreePhotos();
        // Opens the colour dialog, picks the orange preset and confirms; the expected colour is
        // read from the same resource.
        click(R.id.btn_collage_pick_color);
        AlertDialog picker = latestDialog();
        picker.findViewById(R.id.orange_color).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int orange = activity.getResources().getColor(R.color.orange_color);

        Bitmap saved = savedCollage();
        // The outer border on the left and the seam between the two lower photos.
        assertColor(orange, saved.getPixel(20, OUT * 3 / 4));
        assertColor(orange, saved.getPixel(OUT / 2, OUT * 3 / 4));
        assertColor(Color.BLUE, saved.getPixel(OUT / 4, OUT * 3 / 4));
    }

    @Test
    public void aPatternAndAStickerAreDrawnIntoTheSavedFile() throws IOException {
        openWithThreePhotos();
        click(R.id.btn_collage_pattern);
        GridView patterns = activity.findViewById(R.id.patternGridView);
        // Item clicks on the first cell of each grid, with position 0 and id 0, choose the first
        // pattern and then the first sticker.
        patterns.performItemClick(patterns.getChildAt(0), 0, 0);
        idle();
        click(R.id.btn_collage_emoji);
        GridView stickers = activity.findViewById(R.id.stickerGridView);
        stickers.performItemClick(stickers.getChildAt(0), 0, 0);
        idle();
        // The expected colours are the centre pixels of the same asset files, so the checks hold
        // whatever those images show.
        int patternColor = assetColor("patterns/1.jpg");
        int stickerColor = assetColor("stickers/emoji/1.png");

        Bitmap saved = savedCollage();
        // With a pattern chosen, the outer border shows the pattern where a plain border colour
        // would be.
        assertColor(patternColor, saved.getPixel(20, OUT * 3 / 4));
        int stickerPixels = 0;
        // Every fourth pixel both ways is sampled, 480 x 480 samples in all; more than 2500 close
        // to the sticker's centre colour means it covers at least roughly 2500 x 16 = 40000
        // pixels.
        for (int y = 0; y < OUT; y += 4) {
            for (int x = 0; x < OUT; x += 4) {
                if (close(stickerColor, saved.getPixel(x, y))) {
                    stickerPixels++;
                }
            }
        }
        assertTrue("sticker pixels: " + stickerPixels, stickerPixels > 2500);
    }

    private int assetColor(String path) throws IOException {
        try (InputStream in = app().getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    @Test
    public void backWithNothingOpenAsksToConfirmLeaving() throws IOException {
        openWithThreePhotos();
        // Back with no panel open must show a confirmation dialog and keep the screen running.
        activity.onBackPressed();
        idle();
        assertTrue(latestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    /** A screen closed while its photos still load is left alone by the load's result. */
    @Test
    public void closingDuringTheLoadCancelsIt() throws IOException {
        // Two photos, both as file Uris.
        ArrayList<SelectedImages> list = new ArrayList<>();
        list.add(new SelectedImages(photo("a", Color.RED, Color.GREEN, false).toString(), 0));
        list.add(new SelectedImages(photo("b", Color.BLUE, Color.BLUE, false).toString(), 0));
        Intent intent = new Intent(app(), CollageActivity.class)
                .putParcelableArrayListExtra("uriList", list);
        ActivityController<CollageActivity> controller =
                Robolectric.buildActivity(CollageActivity.class, intent).setup();
        activity = controller.get();
        // The load is still queued in background when the screen is destroyed; idle then runs it,
        // and its result must add no photo views to the closed screen.
        controller.pause().stop().destroy();
        idle();
        assertTrue(photoViews().isEmpty());
    }
}
