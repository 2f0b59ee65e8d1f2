/*
 * Home screen that sends the user to the image editor, the collage picker, settings and outside
 * pages. Every single-image source (document picker, system photo picker, the older picker and the
 * camera) ends in openEditor, which starts MainActivity with the chosen Uri. Results arrive either
 * in onActivityResult, told apart by request code, or through the picker launchers registered at
 * the end of onCreate. The camera Uri lives in a field that is saved and restored with the
 * instance state, so it survives the activity being recreated while the camera app is in front.
 * startActivity and finish are overridden so that transitions use slide animations.
 */
package com.lannerel.instasizenocrop;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import analytics.Analytics;
import app.ads.AdManager;
import app.ads.CrashLogger;
import app.ads.DialogHelper;
import app.ads.DialogHelper.RateSource;
import app.ads.DeviceCapabilities;
import app.ads.PreferenceHelper;
import app.ads.RatingPrompt;
import app.ads.SessionCache;
import app.storage.BaseStorage;
import app.storage.StorageManager;
import sync.ConfigSyncScheduler;
import app.util.RandomUtils;
import app.util.AppUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lannerel.instasizenocrop.provider.ImageProvider;
import com.lannerel.instasizenocrop.utility.BaseApp;
import touch.RobotoLightTextView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class StartActivity extends AppCompatActivity {

    /**
     * Extra key under which openEditor hands the chosen image Uri to MainActivity; the receiving
     * side must read the same key.
     */
    private static final String SOURCE_URI_KEY = "sourceUri";
    private static final String PHOTO_PICKER_TAG = "PhotoPicker";
    /**
     * Request codes that tell gallery results apart from camera results in onActivityResult, so
     * the two values must stay different.
     */
    private static final int SELECT_PHOTO = 8;
    private static final int REQUEST_IMAGE_CAPTURE = 88;

    private static final String TAG = "StartActivity";

    private RobotoLightTextView copyrightView;
    private RobotoLightTextView appVersionView;
    private ScrollView buttonScroll;
    private Menu optionsMenu;
    /**
     * Content Uri of the temp file given to the camera app. It is set in the camera click handler,
     * saved in onSaveInstanceState, restored in onCreate and read in onActivityResult once the
     * camera returns.
     */
    private Uri cameraUri;
    /**
     * onResume runs on every return to this screen, so this flag limits the automatic rate dialog
     * to at most one showing per instance of the activity.
     */
    private boolean startDialogShown = false;
    /**
     * Package name whose absence triggers the install warning; an empty string means no warning.
     * The warn_download listener reads this field when it is clicked, so it sees the value
     * assigned later in onCreate.
     */
    private String warnPackageName = "";

    /**
     * Both launchers are assigned at the end of onCreate. Only documentPickerLauncher is launched,
     * from the gallery button.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> documentPickerLauncher;

    /**
     * Result callback of the multi-select picker. It only logs; a cancelled pick delivers an empty
     * list.
     */
    private static void logSelection(List<Uri> uris) {
        if (!uris.isEmpty()) {
            Log.d(PHOTO_PICKER_TAG, "Number of items selected: " + uris.size());
        } else {
            Log.d(PHOTO_PICKER_TAG, "No media selected");
        }
    }

    /**
     * Result callback of the single-image picker; the Uri is null when the user backs out, and
     * then nothing opens.
     */
    private void handlePickedUri(Uri uri) {
        if (uri != null) {
            Log.d(PHOTO_PICKER_TAG, "Selected URI: " + uri);
            openEditor(uri);
        } else {
            Log.d(PHOTO_PICKER_TAG, "No media selected");
        }
    }

    /**
     * Goes through this class's startActivity override, so the editor opens with the forward slide
     * animation.
     */
    private void openEditor(Uri sourceUri) {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(SOURCE_URI_KEY, sourceUri);
        startActivity(intent);
    }

    /**
     * Any failure to start a viewer for the link, including no app that handles it, ends in an
     * error message instead of a crash.
     */
    private void openLink(String link, String siteName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link)));
        } catch (Throwable e) {
            AppUtils.showOpenLinkError(this);
        }
    }

    /**
     * The value is written only when none is stored yet, because 0 counts as unset; later launches
     * keep the first value. Example: at T ms the stored value becomes T + 259,200,000.
     */
    private void initFirstLaunchDate() {
        long firstLaunchDate = PreferenceHelper.getLong(this, "date_firstlaunch", 0);

        if (firstLaunchDate == 0) {
            // first launch date is set three days ahead
            firstLaunchDate = System.currentTimeMillis() + 3*24*60*60*1000;
            PreferenceHelper.setLong(this, "date_firstlaunch", firstLaunchDate);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the slide used in startActivity, so leaving this screen looks like
        // going back.
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled or failed results fall through without any action.
            if (resultCode == RESULT_OK) {
                // The gallery path takes the image Uri from the returned intent. A null intent is
                // skipped silently, while an intent without data shows an error.
                if (requestCode == SELECT_PHOTO) {
                    if (data != null) {
                        final Uri sourceUri = data.getData();
                        if (sourceUri != null) {
                            openEditor(sourceUri);
                        } else {
                            AppUtils.showNoImageError(this);
                        }
                    }
                } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
                    openEditor(cameraUri);
                }
            }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge must be enabled before the content view is set, so the window draws behind
        // the system bars. That is why the insets listener below has to pad the views itself.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        BaseApp.initialize(this);
        setContentView(R.layout.activity_start);

        copyrightView = findViewById(R.id.copyright);
        appVersionView = findViewById(R.id.appVersion);
        buttonScroll = findViewById(R.id.button_scroll);
        Toolbar toolbar = findViewById(R.id.toolbar);

        final Window window = getWindow();
        // Cutout mode exists only from API 28; on older devices the window keeps its default
        // layout and flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);

            // Translucent status and navigation bars let the content extend under them. The
            // padding set in the listener keeps the text and buttons out of those areas.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // pad the views so they stay clear of the system bars and the display cutout
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

                // One inset value per side that covers both the system bars and the display
                // cutout.
                Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Resources res = getResources();
                int screenPadding = res.getDimensionPixelSize(R.dimen.screen_padding);
                int bottomPadding = res.getDimensionPixelSize(R.dimen.copyright_bottom_padding);
                int buttonPadding = res.getDimensionPixelSize(R.dimen.btn_container_top_bottom_padding);

                // A non-zero safeInsets.bottom replaces the default bottom padding rather than adding
                // to it.
                if (safeInsets.bottom > 0) {
                    bottomPadding = safeInsets.bottom;
                }

                // Example: with safeInsets.left = 48 and screenPadding = 16, the scroll start padding
                // becomes 64. With a zero inset it stays 16.
                int inScrollStart = screenPadding;
                if (safeInsets.left > 0) {
                    inScrollStart = safeInsets.left + screenPadding;
                }

                int inScrollEnd = screenPadding;
                if (safeInsets.right > 0) {
                    inScrollEnd = safeInsets.right + screenPadding;
                }

                copyrightView.setPadding(safeInsets.left + screenPadding, 0, safeInsets.right, bottomPadding);
                appVersionView.setPadding(safeInsets.left, 0, safeInsets.right + screenPadding, bottomPadding);
                toolbar.setPadding(safeInsets.left, 0, safeInsets.right, 0);
                buttonScroll.setPadding(inScrollStart, buttonPadding, inScrollEnd, buttonPadding);

                // The insets are returned rather than consumed, so child views still receive them.
                return insets;
            }
        });

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);

            // The star in the action bar appears only after the launch threshold is reached.
            // Tapping it opens the rate dialog with its own source tag, separate from the
            // automatic prompt in onResume.
            if (RatingPrompt.hasReachedLaunchThreshold(this)) {
                actionBar.setCustomView(R.layout.rate_view);
                actionBar.setDisplayShowCustomEnabled(true);

                View star = actionBar.getCustomView();
                star.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new DialogHelper(StartActivity.this).showRateDialog(RateSource.START_ACTIVITY_STAR_BUTTON);
                    }
                });
            }
        }

        if (savedInstanceState != null) {
            // Restores the Uri saved under the same key in onSaveInstanceState. Without it, a
            // camera result delivered after recreation would find the field unset.
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }

        Context appContext = getApplicationContext();
        ConfigSyncScheduler.checkAndFetch(appContext);

        // The promo entry is made visible only when promos are enabled and a network is available.
        // Its click handler is attached either way.
        if (PreferenceHelper.isPromoEnabled(appContext) && ConfigSyncScheduler.isNetworkAvailable(appContext)) {
            findViewById(R.id.promo).setVisibility(View.VISIBLE);
        }

        final View imagesBtn = findViewById(R.id.gallery_button);
        imagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.Companion.logEvent("start", "Gallery");

                // On API 33 and above, a preference chooses between ACTION_OPEN_DOCUMENT, whose
                // result comes back as SELECT_PHOTO, and the system photo picker limited to
                // images, whose result goes to handlePickedUri. Older versions use the helper
                // picker with SELECT_PHOTO.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    if (PreferenceHelper.isDefaultGallery()) {
                        final Intent intent;
                        try {
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.setType("image/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // startActivityForResult does not pass through the startActivity
                            // override below, so this launch has no custom transition.
                            startActivityForResult(intent, SELECT_PHOTO);
                        } catch (ActivityNotFoundException e) {
                            AppUtils.showActivityNotFoundError(StartActivity.this);
                        }
                    } else {
                        documentPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
                    }
                } else {
                    RandomUtils.pickImage(StartActivity.this, SELECT_PHOTO);
                }
            }
        });

        findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.Companion.logEvent("start", "Camera");
                // Checks run in order, first for a camera app and then for mounted external
                // storage. Each failure shows its own error and returns before any file is
                // touched.
                if (!DeviceCapabilities.hasCameraApp(StartActivity.this)) {
                    AppUtils.showNoCameraError(StartActivity.this);
                    return;
                }

                StorageManager storageManager = StorageManager.getInstance();

                if (!storageManager.isExternalMounted()) {
                    AppUtils.showStorageError(StartActivity.this);
                    return;
                }

                final BaseStorage storage = storageManager.getExternalPrivateStorage();
                // The same folder and file name are used on every capture, so all captures share
                // one temp path.
                final File photo = storage.getOrCreateFile("temp", "CameraTempFile.jpg");

                try {
                    // If mapping the file to a content Uri throws IllegalArgumentException, the
                    // provider's strategy cache is cleared and the file is fetched and mapped once
                    // more. Only a second failure shows the camera error.
                    cameraUri = ImageProvider.getUriForFile(StartActivity.this, "com.lannerel.instasizenocrop.fileprovider", photo);

                    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    // The read and write grant flags apply to Uris in the intent's data and
                    // ClipData. Placing cameraUri in ClipData lets the camera app write to it.
                    intent.setClipData(ClipData.newRawUri("", cameraUri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                } catch (IllegalArgumentException e) {
                    ImageProvider.clearStrategyCache();

                    final File photoRetry = storage.getOrCreateFile("temp", "CameraTempFile.jpg");
                    try {
                        cameraUri = ImageProvider.getUriForFile(StartActivity.this, "com.lannerel.instasizenocrop.fileprovider", photoRetry);

                        // Records a non-fatal event to note that clearing the cache made the retry
                        // work, even though the user saw no error.
                        CrashLogger.getInstance().recordException(new RuntimeException("Clear strategy cache fixed FileProvider"));

                        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        intent.setClipData(ClipData.newRawUri("", cameraUri));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                    } catch (IllegalArgumentException e1) {
                        AppUtils.showCameraError(StartActivity.this);
                        // Logs the temp file path and the first external files directory, to give
                        // context to the crash report recorded just after.
                        FirebaseCrashlytics.getInstance().log("TempFile: " + photoRetry.getPath());
                        File[] cacheDirs = ContextCompat.getExternalFilesDirs(StartActivity.this, null);
                        if (cacheDirs.length > 0) {
                            FirebaseCrashlytics.getInstance().log("LatestCacheDir: " + cacheDirs[0].getPath());
                        }
                        CrashLogger.getInstance().recordException(new RuntimeException("Double camera Uri fail"));
                    }
                }

            }
        });

        findViewById(R.id.collage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.Companion.logEvent("start", "Collage");
                try {
                    // On API 33 and above the collage flow starts at a different activity than on
                    // older versions.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                        startActivity(new Intent(StartActivity.this, PictureSelectActivityNewApi.class));
                    } else {
                        startActivity(new Intent(StartActivity.this, FolderListActivity.class));
                    }
                } catch (ActivityNotFoundException e) {
                    AppUtils.showActivityNotFoundError(StartActivity.this);
                }

            }
        });

        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.Companion.logEvent("start", "Settings");
                final Intent settings = new Intent(StartActivity.this, PreferencesActivity.class);
                startActivity(settings);
            }
        });

        findViewById(R.id.promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    final Intent promoIntent = new Intent(StartActivity.this, PromoActivity.class);
                    startActivity(promoIntent);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showActivityNotFoundError(StartActivity.this);
                }

            }
        });

        findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.Companion.logEvent("start social", "Facebook");
                openLink("https://www.facebook.com/ExampleDeveloper", "Facebook");
            }
        });

        findViewById(R.id.tw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.Companion.logEvent("start social", "Twitter");
                openLink("https://twitter.com/ExampleDeveloper", "Twitter");
            }
        });

        findViewById(R.id.instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.Companion.logEvent("start social", "Instagram");
                openLink("https://instagram.com/_u/exampledeveloper", "Instagram");
            }
        });

        final TextView warnDownload = findViewById(R.id.warn_download);
        // The warn_download view is null-checked, so a layout without it still works.
        if (warnDownload != null)
            warnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Tries the store app's URI scheme first and falls back to the web address
                        // when no app handles it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + warnPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + warnPackageName)));
                    }
                }
            });

        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            if (pInfo != null) {
                // Fills the version template with versionName. Lookup errors are only printed,
                // which leaves the field as laid out.
                String versionStr = String.format(getResources().getString(R.string.version_template), pInfo.versionName);
                final TextView versionField = findViewById(R.id.appVersion);
                versionField.setText(versionStr);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        int year;
        try {
            year = Calendar.getInstance().get(Calendar.YEAR);
            // Takes the year from the device clock on each creation. Any failure is only logged,
            // so a bad template cannot stop the screen from opening.
            String copyrightYearText = String.format(getResources().getString(R.string.lannerel_copyright_template), year);
            final TextView copyrightTextView = findViewById(R.id.copyright);
            copyrightTextView.setText(copyrightYearText);
        } catch (Throwable e) {
            Log.e(TAG, "Set year error", e);
        }

        warnPackageName = PreferenceHelper.getPackageName();

        if (!warnPackageName.isEmpty()) {
            final View warn = findViewById(R.id.pkg_warning);

            // The warning is shown only when a package name is set and that package is not
            // installed on the device.
            if (warn != null && !DeviceCapabilities.isPackageInstalled(warnPackageName, this)) {
                warn.setVisibility(View.VISIBLE);
            }
        }

        AdManager.getInstance().loadBanner(this, null);

        initFirstLaunchDate();

        // Registration happens in onCreate because result launchers must be registered before the
        // activity is started. The multi-select picker is capped at 6 items.
        photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(6),
                StartActivity::logSelection);

        documentPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                uri -> handlePickedUri(uri));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.start_activity_actions, menu);
        // Kept so that the hardware menu key in onKeyUp can open the overflow item.
        optionsMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key is always consumed here, even before the menu exists, so it never
                // reaches the default handling.
                if (optionsMenu != null) optionsMenu.performIdentifierAction(R.id.menu_overflow, 0);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_rate: {
                try {
                    // The flag is set before either launch, so it is stored whether the store app
                    // or the web fallback opens.
                    PreferenceHelper.setBoolean(this, "dontshowagain", true);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    PreferenceHelper.setBoolean(this, "dontshowagain", true);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                return true;
            }

            case R.id.action_settings: {

                try {
                    final Intent settingsIntent = new Intent(this, PreferencesActivity.class);
                    startActivity(settingsIntent);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showActivityNotFoundError(StartActivity.this);
                }

                return true;
            }

            // The cases that break fall through to the final return true. Only unknown items reach
            // the superclass.
            case R.id.action_about:
                this.startActivity(new Intent(StartActivity.this, AboutActivity.class));
                break;

            case R.id.action_otherapps: {
                final Intent otherAppsIntent = new Intent(Intent.ACTION_VIEW);
                otherAppsIntent.setData(Uri
                        .parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                startActivity(otherAppsIntent);
                break;
            }

            case R.id.action_share: {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the localized message followed by the store web address of
                // this app's package.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(
                        R.string.share_app_text)
                        + " http://play.google.com/store/apps/details?id=" + getPackageName());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_text_title)));

                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The rate check runs on every resume, but startDialogShown stops it after the first
        // dialog shown by this instance.
        if (!startDialogShown && RatingPrompt.shouldShowRating(this)) {
            new DialogHelper(this).showRateDialog(RateSource.START_ACTIVITY);
            startDialogShown = true;
        }

        final List<?> pickerItems = SessionCache.getInstance().getPickerItems();
        final List<?> selectedPhotos = SessionCache.getInstance().getSelectedPhotos();

        // The shared picker and selection lists are emptied every time this screen resumes.
        pickerItems.clear();
        selectedPhotos.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved so that onCreate can restore it if the activity is recreated while the camera app
        // holds the Uri.
        bundle.putParcelable("cameraUri", cameraUri);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every startActivity(Intent) call in this class passes through here, including openEditor
        // and the click handlers. The startActivityForResult launches do not.
        super.startActivity(intent);
        overridePendingTransition(R.anim.from_right_in, R.anim.from_left_out);
    }
}
