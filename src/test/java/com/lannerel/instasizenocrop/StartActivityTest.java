/*
 * Robolectric tests of the start screen. Each test launches StartActivity through the manifest's
 * launcher intent, then presses a button, menu item or key. It then checks what follows: the
 * intent that was started, or the intent started for a result and then answered with
 * receiveResult, a toast, a dialog, or a view's visibility. Preferences, SessionCache entries and
 * shadow package-manager entries set earlier in a test are still there for later launches in the
 * same test, which is how several tests compare one launch with the next. onSdk changes the
 * Android version only around the steps it wraps, and installHandler must run before any click
 * whose intent has to resolve.
 */
package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.ads.PreferenceHelper;
import app.ads.SessionCache;

import com.lannerel.instasizenocrop.provider.ImageProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;

public class StartActivityTest extends AppTestBase {
    /**
     * FileProvider authority used to build the expected camera URI; the camera test compares URIs
     * for equality, so this must be the same authority the activity uses for its photo file.
     */
    private static final String AUTHORITY = "com.lannerel.instasizenocrop.fileprovider";

    /** Started as the home screen starts the app: the manifest's launcher intent. */
    private static ActivityController<StartActivity> launch() {
        // Read from the package manager, so the manifest decides the component; the next check
        // fails if the launcher entry points anywhere but StartActivity.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // views and resume-time work are in place when it returns.
        return Robolectric.buildActivity(StartActivity.class, launcher).setup();
    }

    /**
     * Returns the next recorded started intent and removes it from the queue, or null when the
     * click started nothing; tests use the null case to show an error path.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs job on a device of the given Android version. */
    private static void onSdk(int sdk, Runnable job) {
        // Only code that reads SDK_INT while job runs sees the new value; an activity launched
        // before the call keeps whatever it set up at launch.
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            job.run();
        } finally {
            // Restored in finally, so a failing assertion inside job cannot leave later tests on
            // the wrong version.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }

    /** The next activity started for a result, taken off the list of started activities too. */
    private static IntentForResult nextForResult(Activity activity) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A start for a result is recorded in both queues; if this plain entry were left, a later
        // getNextStartedActivity would return the same picker intent, and checks that nothing
        // started after a cancel would fail.
        shadowOf(activity).getNextStartedActivity();
        return started;
    }

    private static void assertOpensEditorWith(Activity activity, Uri uri) {
        // Consumes the next started intent and requires it to target MainActivity with the picked
        // or captured URI as its sourceUri extra.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), editor.getComponent());
        assertEquals(uri, editor.getParcelableExtra("sourceUri"));
    }

    /** An app that takes intent, so that it resolves (and, with checkActivities, starts). */
    private static void installHandler(Intent intent, String packageName) {
        // Only the package and class names are filled in, which is enough for the shadow package
        // manager to return this entry when the intent is queried.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void launchShowsVersionAndCopyrightYearAndSetsTheFirstPromptDateOnce() {
        StartActivity activity = launch().get();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());
        // The year is read from the clock when the test runs, so a fixed year on the screen would
        // fail once the calendar moves on.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Lannerel",
                ((TextView) activity.findViewById(R.id.copyright)).getText().toString());

        long firstPrompt = PreferenceHelper.getLong(app(), "date_firstlaunch", 0);
        // The first rate prompt is set more than two days ahead: 2 * 24 * 60 * 60 * 1000 =
        // 172,800,000 ms after the moment of this check.
        assertTrue(firstPrompt > System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000L);
        // A second launch must leave the stored date as it was, so the date may only be written
        // while it is unset; 0 is the default read back when the key is missing.
        launch();
        assertEquals(firstPrompt, PreferenceHelper.getLong(app(), "date_firstlaunch", 0));
    }

    @Test
    public void galleryWithDefaultGalleryOpensTheDocumentPickerAndItsResultTheEditor() {
        // commit() writes synchronously, so the switch is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("default_gallery", true).commit();
        StartActivity activity = launch().get();
        activity.findViewById(R.id.gallery_button).performClick();
        IntentForResult pick = nextForResult(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // Request code 8 ties the result back to the picker; receiveResult below finds that code
        // by matching pick.intent.
        assertEquals(8, pick.requestCode);

        Uri picked = Uri.parse("content://media/picked/1");
        // A cancelled pick must not open the editor.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An OK result without data shows the no-image toast and still starts nothing.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(app().getString(R.string.error_no_image), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only an OK result that carries a URI reaches the editor, and with that same URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertOpensEditorWith(activity, picked);
    }

    @Test
    public void galleryOnAndroid13OpensThePhotoPickerAndItsPickTheEditor() {
        // No onSdk here, so this relies on the test SDK being Android 13 or newer, where the
        // gallery starts MediaStore.ACTION_PICK_IMAGES.
        StartActivity activity = launch().get();
        activity.findViewById(R.id.gallery_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        assertEquals("image/*", pick.getType());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The first pick has already been answered, so a second click starts a new picker intent,
        // which is then answered with a photo.
        pick = click(activity, R.id.gallery_button);
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertOpensEditorWith(activity, picked);
    }

    @Test
    public void galleryOnAndroid12LPicksAnyImageContent() {
        StartActivity activity = launch().get();
        // Only the click runs at SDK 32 (Android 12L); the activity itself was launched on the
        // default version.
        onSdk(32, () -> activity.findViewById(R.id.gallery_button).performClick());
        IntentForResult pick = nextForResult(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Same request code 8 as the document picker in the default-gallery case.
        assertEquals(8, pick.requestCode);
    }

    @Test
    public void cameraNeedsACameraAppAndMountedStorage() {
        StartActivity activity = launch().get();
        // No app answers ACTION_IMAGE_CAPTURE yet, so nothing starts and the camera error toast
        // shows.
        assertNull(click(activity, R.id.camera_button));
        assertEquals(app().getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());

        installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        // With a camera app present, removed external storage is what stops the start, and it has
        // its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(click(activity, R.id.camera_button));
        assertEquals(app().getString(R.string.error_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhotoOpensTheEditorEvenAfterTheScreenWasRecreated() {
        installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        // Both conditions the previous test shows as blocking are met before launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<StartActivity> controller = launch();
        controller.get().findViewById(R.id.camera_button).performClick();

        IntentForResult capture = nextForResult(controller.get());
        // The photo goes to temp/CameraTempFile.jpg in the first app-specific external files
        // directory, and the expected URI is built for it through the same provider.
        File photo = new File(app().getExternalFilesDirs(null)[0], "temp/CameraTempFile.jpg");
        Uri expected = ImageProvider.getUriForFile(app(), AUTHORITY, photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // 88 is the camera's request code, distinct from the gallery's 8.
        assertEquals(88, capture.requestCode);
        assertEquals(expected, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The URI is also carried as ClipData, so the read and write grants below reach the camera
        // app for it.
        assertEquals(expected, capture.intent.getClipData().getItemAt(0).getUri());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking with both flags checks that both bits are set, while other flags may also be
        // present.
        assertEquals(grants, capture.intent.getFlags() & grants);
        // The temp folder must exist before the camera app writes into it.
        assertTrue(photo.getParentFile().isDirectory());

        // The system may destroy the screen while the camera app is in front.
        controller.recreate();
        // The result carries no data and arrives at a new activity instance, so the editor's URI
        // must come from state the activity kept across recreation, not from the result.
        shadowOf(controller.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertOpensEditorWith(controller.get(), expected);
    }

    @Test
    public void collageOpensThePickerOfTheAndroidVersionAndSettingsTheSettings() {
        StartActivity activity = launch().get();
        // At the default SDK the collage button opens PictureSelectActivityNewApi.
        assertEquals(new ComponentName(activity, PictureSelectActivityNewApi.class),
                click(activity, R.id.collage).getComponent());
        // At SDK 32 the same button opens FolderListActivity instead.
        onSdk(32, () -> activity.findViewById(R.id.collage).performClick());
        assertEquals(new ComponentName(activity, FolderListActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(new ComponentName(activity, PreferencesActivity.class),
                click(activity, R.id.settings_button).getComponent());
    }

    @Test
    public void promoShowsOnlyWhenSwitchedOnAndOnline() {
        // The promo is off by default.
        assertEquals(View.GONE, launch().get().findViewById(R.id.promo).getVisibility());

        // 1 switches the promo on; each check below launches anew, so it sees the settings in
        // force at that launch.
        PreferenceHelper.setPromoEnabled(app(), 1);
        StartActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.promo).getVisibility());
        assertEquals(new ComponentName(activity, PromoActivity.class), click(activity, R.id.promo).getComponent());

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline, which hides the promo even though it is switched
        // on.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(View.GONE, launch().get().findViewById(R.id.promo).getVisibility());
    }

    @Test
    public void socialButtonsOpenTheirLinksOrTellWhenNoAppCan() {
        StartActivity activity = launch().get();
        // Each social button is expected to start a view intent for the profile's web address.
        assertEquals("https://www.facebook.com/ExampleDeveloper", click(activity, R.id.fb).getDataString());
        assertEquals("https://twitter.com/ExampleDeveloper", click(activity, R.id.tw).getDataString());
        Intent instagram = click(activity, R.id.instagram);
        assertEquals(Intent.ACTION_VIEW, instagram.getAction());
        assertEquals("https://instagram.com/_u/exampledeveloper", instagram.getDataString());

        // From here on Robolectric throws ActivityNotFoundException for intents no installed app
        // resolves; the activity must catch it, start nothing and show the link error.
        shadowOf(app()).checkActivities(true);
        assertNull(click(activity, R.id.fb));
        assertEquals(app().getString(R.string.error_open_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPackageWarningLinksToItsStorePage() {
        // Stores a package name the screen checks for; it is not yet installed in the shadow
        // package manager, so the warning shows.
        PreferenceHelper.setPackageName(app(), "com.example.companion");
        StartActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pkg_warning).getVisibility());
        assertEquals("market://details?id=com.example.companion",
                click(activity, R.id.warn_download).getDataString());

        // No store app: the store's web page.
        shadowOf(app()).checkActivities(true);
        // Only the web address has a handler, so the market intent fails and the click falls back
        // to this one.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.example.companion"));
        installHandler(web, "com.example.browser");
        assertEquals(web.getData(), click(activity, R.id.warn_download).getData());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.companion";
        // Once the package is installed, the next launch hides the warning.
        shadowOf(app().getPackageManager()).installPackage(installed);
        assertEquals(View.GONE, launch().get().findViewById(R.id.pkg_warning).getVisibility());
    }

    @Test
    public void menuActionsAndTheMenuKey() {
        StartActivity activity = launch().get();
        // Runs the tasks posted to the main looper during launch, before the toolbar's menu is
        // read.
        shadowOf(getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Store path for this app's own package, shared by the rate and share checks.
        String store = "details?id=" + app().getPackageName();

        assertTrue(menu.performIdentifierAction(R.id.action_rate, 0));
        assertEquals("market://" + store, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(PreferenceHelper.getBoolean(app(), "dontshowagain", false));

        menu.performIdentifierAction(R.id.action_settings, 0);
        assertEquals(new ComponentName(activity, PreferencesActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        menu.performIdentifierAction(R.id.action_about, 0);
        assertEquals(new ComponentName(activity, AboutActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        menu.performIdentifierAction(R.id.action_otherapps, 0);
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer",
                shadowOf(activity).getNextStartedActivity().getDataString());

        menu.performIdentifierAction(R.id.action_share, 0);
        // Share goes through a chooser; the actual send intent is held in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the end of the text is checked: a space followed by the web store link for this
        // package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://play.google.com/store/apps/" + store));

        // No popup exists before the key press, so the popup checked afterwards comes from it.
        assertNull(shadowOf(app()).getLatestPopupWindow());
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void rateStarAfterTheThresholdAndTheAutomaticPromptOncePerScreen() {
        // With the launch count at its default, no rate star is placed in the action bar.
        assertNull(launch().get().getSupportActionBar().getCustomView());

        // Five launches are enough for the star to appear.
        PreferenceHelper.setLong(app(), "launch_count", 5);
        StartActivity activity = launch().get();
        // The first prompt date is still days ahead, so no dialog opens on its own.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        activity.getSupportActionBar().getCustomView().performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.dismiss();

        // The prompt's date has come: it shows on resume, once for this screen.
        PreferenceHelper.setLong(app(), "date_firstlaunch", 1);
        ActivityController<StartActivity> controller = launch();
        // getShownDialogs keeps every dialog shown during the test, so 2 means the star's dialog
        // plus one automatic prompt; after pause and resume the count must stay at 2.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().dismiss();
        controller.pause().resume();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void resumeEmptiesThePickerSelection() {
        // Paused first, so the lists can be filled between pause and resume, as another screen
        // would fill them.
        ActivityController<StartActivity> controller = launch().pause();
        SessionCache.getInstance().getPickerItems().add(Uri.parse("content://media/1"));
        SessionCache.getInstance().getSelectedPhotos().add(Uri.parse("content://media/2"));
        controller.resume();
        assertTrue(SessionCache.getInstance().getPickerItems().isEmpty());
        assertTrue(SessionCache.getInstance().getSelectedPhotos().isEmpty());
    }
}
