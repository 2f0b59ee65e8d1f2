/*
 * Tests the screen that shows a saved image and shares it. Its background loading is held in a
 * queue, so each test decides when loading completes. A test writes a PNG into the app's temp
 * folder, opens the screen with the file provider Uri as intent data, and runs the queued work
 * with finishLoading. It then checks the thumbnail, the toasts and the intent each share button
 * starts. Clicks made before loading ends or after a failed load start nothing. A target with no
 * installed app leads to an error toast.
 */
package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.lannerel.instasizenocrop.provider.ImageProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest extends AppTestBase {
    /**
     * Must match the file provider authority the app declares, or getUriForFile below cannot map
     * the temp file to a Uri.
     */
    private static final String AUTHORITY = "com.lannerel.instasizenocrop.fileprovider";

    /** LoadBitmapTask's background work, held until finishLoading. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void holdBackgroundWork() {
        // Background runnables are queued in the list instead of run, so the screen stays in its
        // loading state until finishLoading.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    private void finishLoading() {
        // Runs queued work in arrival order. The loop rechecks the list, so work queued while a
        // runnable runs also completes.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        // Results posted back to the main thread run only when the looper is idled; that is when
        // the views update.
        shadowOf(getMainLooper()).idle();
    }

    /** A 520x260 image in the internal temp/ folder, as the save tasks write it, and its Uri. */
    private Uri savedImage(int color) throws Exception {
        // The file name is fixed, so each call overwrites the previous image.
        File file = new File(app().getFilesDir(), "temp/tempPic.png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(520, 260, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return ImageProvider.getUriForFile(app(), AUTHORITY, file);
    }

    private ActivityController<ShareActivity> open(Uri uri) {
        Intent intent = new Intent(app(), ShareActivity.class).setData(uri);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    private Intent click(ShareActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void savedImageShowsAsThumbnailWithToastOnce() throws Exception {
        ActivityController<ShareActivity> controller = open(savedImage(Color.RED));
        finishLoading();

        ShareActivity activity = controller.get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.pic_thumbnail)).getDrawable()).getBitmap();
        // The thumbnail's long side is 260 dp in pixels, so at a density of 2 it is 520 pixels
        // wide. The image's 2:1 ratio makes the height half the width.
        int side = Math.round(260 * activity.getResources().getDisplayMetrics().density);
        assertEquals(side, shown.getWidth());
        assertEquals(side / 2, shown.getHeight());
        // Sampled at the centre of the thumbnail.
        assertEquals(Color.RED, shown.getPixel(side / 2, side / 4));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(app().getString(R.string.saved_in_gallery), ShadowToast.getTextOfLatestToast());

        // After recreation the Uri comes from the saved state: the image again, the toast not.
        ShadowToast.reset();
        // Recreation destroys and rebuilds the activity. finishLoading then runs the load queued
        // by the new instance.
        controller.recreate();
        finishLoading();
        ImageView thumbnail = controller.get().findViewById(R.id.pic_thumbnail);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        // The saved-in-gallery toast belongs to the first open only.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachButtonSendsTheImageToItsApp() throws Exception {
        String[] packages = {"com.facebook.katana", "com.instagram.android", "com.twitter.android",
                "com.tumblr", "com.whatsapp"};
        int[] buttons = {R.id.btn_share_facebook, R.id.btn_share_instagram, R.id.btn_share_twitter,
                R.id.btn_share_tumblr, R.id.btn_share_whatsapp};
        // Registers each target app as installed before the screen opens.
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        Uri uri = savedImage(Color.BLUE);
        ShareActivity activity = open(uri).get();
        finishLoading();

        for (int i = 0; i < buttons.length; i++) {
            // Packages and buttons are paired by index, so each button must send to the package at
            // the same position.
            Intent sent = click(activity, buttons[i]);
            assertEquals(packages[i], sent.getPackage());
            assertSendsImage(uri, sent);
        }

        Intent chooser = click(activity, R.id.btn_share_other);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The general share leaves the package unset, so the chooser can offer every app that
        // takes the image.
        assertNull(target.getPackage());
        assertSendsImage(uri, target);
    }

    private static void assertSendsImage(Uri uri, Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/*", intent.getType());
        assertEquals(uri, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read grant the receiving app could not open the content Uri.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void missingAppShowsTheNoAppMessage() throws Exception {
        ShareActivity activity = open(savedImage(Color.BLUE)).get();
        finishLoading();
        // As a device does, starting an intent that no installed app takes throws.
        shadowOf(app()).checkActivities(true);

        // No share target app is installed in this test, so the launch fails, nothing is started,
        // and the no-app message shows instead.
        assertNull(click(activity, R.id.btn_share_instagram));
        assertEquals(app().getString(R.string.error_activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clickWhileLoadingDoesNothing() throws Exception {
        ShareActivity activity = open(savedImage(Color.BLUE)).get();

        // finishLoading was never called, so the image is still loading and the click starts
        // nothing.
        assertNull(click(activity, R.id.btn_share_other));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void unreadableImageShowsLoadError() throws Exception {
        File missing = new File(app().getFilesDir(), "temp/missing.png");
        missing.getParentFile().mkdirs();
        // The file is never written, so loading it fails.
        ShareActivity activity = open(ImageProvider.getUriForFile(app(), AUTHORITY, missing)).get();
        finishLoading();

        assertEquals(app().getString(R.string.error_load_image), ShadowToast.getTextOfLatestToast());
        // After a failed load the share button still starts nothing.
        assertNull(click(activity, R.id.btn_share_other));
    }
}
