/*
 * Runs the collage editor: it takes the picked image URIs, chooses a frame layout for their count,
 * loads the bitmaps in a background task and places one TouchImageView per frame in
 * collageContainer. Later layout choices move those same views into the frames of a new FrameList
 * without reloading any bitmap. The listeners share selectedIndex and swapMode for the touched
 * image, busy to block toolbar and menu actions, and hasChanges to make back ask for confirmation.
 * Saving gathers each view's item data and every StickerView into a SaveCollageTask, and its
 * result opens ShareActivity.
 */
package com.lannerel.instasizenocrop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ads.AdManager;
import app.ads.DialogHelper;
import app.ads.DisplayUtils;
import app.ads.ExifHelper;
import app.ads.PermissionHelper;
import app.ads.PreferenceHelper;
import app.ads.RatingPrompt;
import app.ads.ViewVisibilityUtil;

import app.collage.LoadBitmapsTask;
import app.collage.SaveCollageTask;

import app.image.BitmapUtil;

import app.listener.TouchListener;

import app.log.Logger;

import app.media.FrameData;
import app.media.FrameList;

import app.picker.PatternAdapter;
import app.picker.StickerAdapter;

import app.storage.StorageManager;

import app.util.AppUtils;

import sticker.StickerView;

import touch.TouchImageView;

import com.lannerel.instasizenocrop.objects.SelectedImages;
import com.lannerel.instasizenocrop.utility.BaseApp;
import com.lannerel.instasizenocrop.view.BackgroundView;
import com.lannerel.instasizenocrop.view.CollageContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * All editor state lives in fields of this activity, and the many anonymous listeners below read
 * and change those fields directly, so changing how one flag is set affects every handler that
 * tests it.
 */
public class CollageActivity extends AppCompatActivity {

    private static final String TAG = "CollageActivity";

    /**
     * Bundle key for selectedImages; onSaveInstanceState writes the list under it and onCreate
     * reads it back to rebuild the collage from the same URIs.
     */
    private static final String SAVED_URI_LIST = "savedUriList";
    /**
     * Request code given to PermissionHelper; onRequestPermissionsResult passes every result on to
     * that helper whenever one has been created.
     */
    private static final int PERMISSION_REQUEST = 888;
    /**
     * Default border in dp.
     */
    private static final int BORDER_DEFAULT_DP = 8;

    /**
     * Load tasks kept so they can be cancelled; loadCollage adds each one, removeLoadTask takes it
     * out only when a load returns no bitmaps, and cancelTasks cancels whatever is left when the
     * activity is destroyed.
     */
    private final Vector<AsyncTask> loadTasks = new Vector<>();

    private CollageContainer collageContainer;
    private BackgroundView backgroundView;
    private HorizontalScrollView picEditPanel;
    private LinearLayout swapText;
    private LinearLayout mainToolbarBtns;
    private LinearLayout adsLayout;
    private TextView borderSizeText;
    private SeekBar borderSizeSeekBar;
    private RelativeLayout patternGridLayout;
    private RelativeLayout stickerGridLayout;
    private LinearLayout toolbarBorder;
    private LinearLayout picEditBar;
    private LinearLayout gridSelection;
    private RelativeLayout bottomToolbar;

    private PatternAdapter patternAdapter;
    private StickerAdapter stickerAdapter;

    /**
     * The picked images, taken from the saved bundle or from the "uriList" extra, and written back
     * unchanged in onSaveInstanceState.
     */
    private ArrayList<SelectedImages> selectedImages;
    /**
     * One view per frame, in frame order: entry i sits in frame i of collageLayout, and
     * selectedIndex is a position in this list.
     */
    private final ArrayList<TouchImageView> collageViews = new ArrayList<>();
    /**
     * Item data of every view, cleared and refilled in view order just before each save and then
     * handed to SaveCollageTask.
     */
    private final ArrayList itemData = new ArrayList<>();
    /**
     * URIs parsed from selectedImages in the same order; loadCollage gives entry i to the view it
     * builds for frame i.
     */
    private final List<Uri> imageUris = new ArrayList<>();
    private Animation slideInAnimation;

    /**
     * The FrameList on screen; selectLayoutFor sets it at start, applyCollageLayout replaces it,
     * and the load listener and the reset action both read its frames.
     */
    private FrameList collageLayout;
    /**
     * Asset file name of the chosen background pattern, or empty after a colour has been picked;
     * SaveCollageTask receives it with the rest of the collage.
     */
    private String patternName = "";
    /**
     * Canvas side length in pixels, fixed once in onCreate and used for every layout built and for
     * the saved collage.
     */
    private int canvasSize;
    /**
     * Current border width in pixels; setBorderSize keeps it in step with the seek bar and
     * applyCollageLayout applies it to every view it moves.
     */
    private int borderPx = 0;
    /**
     * Count of TouchImageViews created so far; each new view receives the current value in its
     * constructor, then the count goes up by one.
     */
    private int viewCount = 0;
    /**
     * Position in collageViews of the highlighted image, or -1 when no image is selected; every
     * handler checks for -1 before indexing.
     */
    private int selectedIndex = -1;
    private AdManager adManager;
    private View progressBar;
    private Menu optionsMenu;
    private int primaryToolbarColor;
    private int adjustmentBgColor;
    private int accentColor;
    /**
     * True from a press of the swap button until the next image touch or a panel close; while
     * true, the next touched image is swapped with the selected one instead of being selected.
     */
    private boolean swapMode = false;
    /**
     * Starts true and is changed only by showProgress and hideProgress, which store what
     * ViewVisibilityUtil.applyVisibility returns; while true the menu actions and the main toolbar
     * buttons return at once.
     */
    private boolean busy = true;
    /**
     * Starts true, so leaving asks for confirmation even before any edit; it turns false only when
     * that confirmation is accepted.
     */
    private boolean hasChanges = true;
    private boolean rightToLeft = false;
    /**
     * Set by finishWithoutAnimation so that finish skips its slide-back transition.
     */
    private boolean skipExitAnimation;
    /**
     * Created only when a save below API 29 has to ask for storage permissions; null until then,
     * which onRequestPermissionsResult checks.
     */
    private PermissionHelper permissionHelper;
    /**
     * The save in progress, kept so that cancelTasks can cancel it when the activity is destroyed.
     */
    private SaveCollageTask saveTask = null;
    /**
     * Sticker data gathered from the container for the current save; collectStickers builds a new
     * list every time.
     */
    private List stickersData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is switched on before super.onCreate and setContentView, with transparent
        // dark styles for both bars, so the content is laid out behind the status and navigation
        // bars; the insets listener at the end of this method pads the toolbars back into view.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.dark(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        BaseApp.initialize(this);
        setContentView(R.layout.activity_collage);

        Toolbar toolbar = findViewById(R.id.toolbar);
        Window window = getWindow();
        // From API 28 the window may draw into the short-edge display cutout, and the two
        // translucent flags keep the bars see-through over the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams att = window.getAttributes();
            att.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(att);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // The toolbar becomes the action bar with an up arrow and no title; the up press arrives
        // in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        Resources res = getResources();
        // The three colours are read once and reused to paint bottomToolbar: primary behind the
        // main buttons, accent behind the picture-edit bar and layout grid, adjustment behind the
        // border panel.
        primaryToolbarColor = res.getColor(R.color.first_toolbar);
        adjustmentBgColor = res.getColor(R.color.adjustment_bg);
        accentColor = res.getColor(R.color.accent);
        collageContainer = findViewById(R.id.viewContainer);
        backgroundView = findViewById(R.id.backgroundView);
        adsLayout = findViewById(R.id.adsLayout);
        borderSizeText = findViewById(R.id.border_size_text);
        toolbarBorder = findViewById(R.id.toolbar_border);
        picEditBar = findViewById(R.id.picEditBar);
        patternGridLayout = findViewById(R.id.patternGridLayout);
        stickerGridLayout = findViewById(R.id.stickerGridLayout);
        gridSelection = findViewById(R.id.grid_selection);
        picEditPanel = findViewById(R.id.picEdit_panel);
        swapText = findViewById(R.id.swap_text);
        mainToolbarBtns = findViewById(R.id.mainToolbarBtns);
        progressBar = findViewById(R.id.progressBar);
        bottomToolbar = findViewById(R.id.bottomToolbar);
        // The bar starts in the main-buttons colour; showPanel and the toolbar handlers switch it
        // as the panels open and close.
        bottomToolbar.setBackgroundColor(primaryToolbarColor);
        View collageDisplay = this.findViewById(R.id.collageDisplay);
        // A tap on the area around the images closes any open panel and drops the current
        // selection, so the bottom bar returns to the main buttons.
        collageDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOpenPanels();
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).setSelected(false);
                    collageViews.get(selectedIndex).invalidate();
                    selectedIndex = -1;
                    swapMode = false;
                    if (picEditBar.isShown()) {
                        animateOut(picEditBar);
                        animateIn(mainToolbarBtns);
                        bottomToolbar.setBackgroundColor(primaryToolbarColor);
                    }
                }
            }
        });

        borderSizeSeekBar = findViewById(R.id.border_size);
        // The seek bar gets its starting value before bindToolbarButtons attaches its listener, so
        // this setProgress fires no onProgressChanged and runs no setBorderSize; borderPx is
        // therefore set by hand two lines below.
        borderSizeSeekBar.setProgress(BORDER_DEFAULT_DP);
        borderSizeText.setText(String.valueOf(BORDER_DEFAULT_DP));
        borderPx = DisplayUtils.dpToPx(this, BORDER_DEFAULT_DP);

        // rightToLeft has to be known before the first buildLayout, because createFrame hands it
        // to every FrameData, and selectLayoutFor runs later in this method.
        if ((getResources().getConfiguration().getLayoutDirection()) == View.LAYOUT_DIRECTION_RTL) {
            rightToLeft = true;
            Logger.info(TAG, "Right to Left");
        }

        // The background colour comes from the preference that the colour picker writes, so the
        // last chosen colour is used again on the next collage.
        backgroundView.setBordersColor(PreferenceHelper.getCollageBackgroundColor(this));

        // The canvas is the screen width minus the preview padding on both sides: a 1080 px wide
        // screen with a previewPadding of 24 px gives 1080 - 48 = 1032 px. It must be set before
        // selectLayoutFor, which builds the first layout from it.
        int previewPadding = (int) getResources().getDimension(R.dimen.previewPadding);
        canvasSize = DisplayUtils.getScreenWidth(this) - 2 * previewPadding;

        // Loaded once and shared by every animateIn call; animateOut instead loads a new slide-out
        // animation each time because each carries its own end listener.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);

        // Binds after the seek bar and every panel field are looked up, since the listeners
        // attached here use those fields.
        bindToolbarButtons();

        // Three ways in: a recreated activity reads the list saved by onSaveInstanceState, a fresh
        // start reads the "uriList" extra, and with neither the load-error message is shown and
        // the activity leaves without its exit transition. In the first two an empty list builds
        // nothing and the screen stays open.
        if (savedInstanceState != null) {
            selectedImages = savedInstanceState.getParcelableArrayList(SAVED_URI_LIST);

            if (selectedImages != null && selectedImages.size() > 0) {
                // The URIs are added in the same order as selectedImages, so loadCollage pairs
                // bitmap i, imageUris entry i and frame i.
                for (int i = 0; i < selectedImages.size(); i++) {
                    imageUris.add(Uri.parse(selectedImages.get(i).getUriString()));
                }
                // The layout is chosen before the load starts because the load listener places its
                // views into collageLayout's frames.
                selectLayoutFor(selectedImages.size());
                loadCollage(imageUris);
            }
        } else if (getIntent().getParcelableArrayListExtra("uriList") != null) {
            // The bundle only ever holds this image list, so after recreation the collage comes
            // back with the default layout for the count and without earlier moves, stickers or
            // border changes.
            selectedImages = getIntent().getParcelableArrayListExtra("uriList");
            if (selectedImages != null && selectedImages.size() > 0) {
                for (int i = 0; i < selectedImages.size(); i++) {
                    imageUris.add(Uri.parse(selectedImages.get(i).getUriString()));
                }
                selectLayoutFor(selectedImages.size());
                loadCollage(imageUris);
            }
        } else {
            AppUtils.showLoadError(this);
            finishWithoutAnimation();
        }

        adManager = AdManager.getInstance();

        // The insets cover both the system bars and the display cutout; the top toolbar takes only
        // side padding and the bottom toolbar only bottom padding, and the insets are returned
        // unconsumed for the rest of the view tree.
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(),
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v,
                            WindowInsetsCompat insets) {
                        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());
                        // Keep the toolbars clear of the system bars
                        toolbar.setPadding(bars.left, 0, bars.right, 0);
                        bottomToolbar.setPadding(0, 0, 0, bars.bottom);
                        return insets;
                    }
                }
        );

    }

    /**
     * Moves the existing views into the frames of another layout without reloading any bitmap.
     * View i goes into frame i, so the new layout needs as many frames as collageViews holds.
     * Every layout offered for a given image count keeps that rule. adjustPoints goes straight to
     * fitToFrame; only the one-image thumbnails pass a value other than 1.
     */
    private void applyCollageLayout(int layout, int adjustPoints) {
        // A fresh FrameList is built with the current canvasSize and rightToLeft and replaces
        // collageLayout, so the reset action afterwards iterates the layout chosen last.
        collageLayout = buildLayout(layout, canvasSize);

        for (int i = 0; i < collageLayout.getFrameCount(); i++) {
            FrameData frame = collageLayout.getFrame(i);

            if (frame == null) {
                continue;
            }

            Logger.debug(TAG, frame.toString());

            // The params start as a copy of the container's own layout params and then take this
            // frame's start margin, top margin, width and height; setMarginStart counts from the
            // right edge when the resolved layout direction is right to left.
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(collageContainer.getLayoutParams());

            params.setMarginStart(frame.getX());
            params.topMargin = frame.getY();
            params.height = frame.getHeight();
            params.width = frame.getWidth();

            TouchImageView iv = collageViews.get(i);

            // Params, frame, border and fit are all reapplied, so the view is resized and its
            // image refitted to the new frame with the border currently chosen on the seek bar
            // rather than the default.
            iv.setLayoutParams(params);
            iv.setFrame(frame);
            iv.setBorderWidth(borderPx);
            iv.fitToFrame(adjustPoints);
            iv.invalidate();
            // Any layout switch counts as an edit, so back will ask for confirmation afterwards.
            setHasChanges(true);
        }
    }

    /**
     * Loads the bitmaps for uris in a LoadBitmapsTask and, when they arrive, builds one
     * TouchImageView per frame of collageLayout. collageLayout must already be set, since the
     * listener reads its frames, and the task starts only after a 300 ms delay, with the progress
     * bar shown at that moment.
     */
    public void loadCollage(List<Uri> uris) {
        LoadBitmapsTask.BitmapsListener listener = new LoadBitmapsTask.BitmapsListener() {
            @Override
            public void onBitmapsLoaded(AsyncTask task, List bitmaps) {
                // An empty result leaves nothing to show: the task is dropped from loadTasks, the
                // progress bar is hidden, the load error is shown and the activity finishes
                // without its exit transition.
                if (bitmaps.isEmpty()) {
                    removeLoadTask(task);
                    hideProgress();
                    AppUtils.showLoadError(CollageActivity.this);
                    finishWithoutAnimation();
                    return;
                }
                // Views are rebuilt from scratch for every load, so collageViews holds exactly the
                // views created in this pass.
                collageViews.clear();
                // Bitmap i and URI i are read for frame i, so this loop expects the task to return
                // bitmaps in URI order, one for each frame.
                for (int i = 0; i < collageLayout.getFrameCount(); i++) {
                    FrameData frame = collageLayout.getFrame(i);
                    if (frame == null) {
                        continue;
                    }
                    // Width and height are then replaced by the frame's own size; only the margins
                    // and size taken from the frame decide where the view sits.
                    RelativeLayout.LayoutParams params =
                            new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                    Logger.debug(TAG, frame.toString());

                    params.setMarginStart(frame.getX());
                    params.topMargin = frame.getY();
                    params.height = frame.getHeight();
                    params.width = frame.getWidth();
                    // The EXIF orientation is read from the original URI for each image and stored
                    // on its view; the reset action later brings it back through
                    // restoreExifRotation.
                    int exifRotation = ExifHelper.getOrientation(getApplicationContext(),
                            uris.get(i));
                    TouchImageView iv = new TouchImageView(CollageActivity.this, viewCount);
                    iv.setClickable(true);
                    iv.setImage((Bitmap) bitmaps.get(i), imageUris.get(i));
                    iv.setExifRotation(exifRotation);
                    iv.setFrame(frame);
                    // New views are fitted with adjustment value 1, the value every multi-image
                    // thumbnail also passes, and get the default border in pixels.
                    iv.fitToFrame(1);
                    iv.setBorderWidth(DisplayUtils.dpToPx(CollageActivity.this, BORDER_DEFAULT_DP));

                    // The view reports touches here with an index into collageViews. In swap mode
                    // the touch completes a swap with the selected view, if there is one, then
                    // leaves swap mode with nothing selected; otherwise the highlight moves to the
                    // touched view and the picture-edit bar opens. Example: image 0 selected, swap
                    // pressed, image 2 touched runs swapViews(0, 2). Sticker controls are hidden
                    // on every touch.
                    TouchListener touchListener = new TouchListener() {
                        @Override
                        public void onViewTouched(int index) {
                            if (swapMode) {
                                if (selectedIndex != -1) {
                                    swapViews(selectedIndex, index);
                                }
                                swapMode = false;
                                selectedIndex = -1;
                            } else {
                                if (selectedIndex > -1) {
                                    collageViews.get(selectedIndex).setSelected(false);
                                    collageViews.get(selectedIndex).invalidate();
                                }
                                selectedIndex = index;
                                collageViews.get(index).setSelected(true);
                                collageViews.get(index).invalidate();
                                showPanel(5);
                            }
                            clearStickerSelection();
                        }
                    };
                    iv.setViewOnTouchListener(touchListener);
                    // The view enters collageViews before the container, so its list position
                    // follows frame order, which is what the touch listener and selectedIndex rely
                    // on.
                    collageViews.add(iv);
                    collageContainer.addView(iv, params);
                    iv.invalidate();
                    viewCount++;
                }
                // Keeps the progress bar above the image views just added in its parent's drawing
                // order before it is hidden.
                progressBar.bringToFront();
                hideProgress();
            }
        };

        // Bitmaps are limited to 900 px or the screen height, whichever is smaller: a 2340 px tall
        // screen gives 900, an 800 px tall one gives 800.
        int maxLen = Math.min(900, DisplayUtils.getScreenHeight(this));
        final LoadBitmapsTask loadTask = new LoadBitmapsTask(this, uris, maxLen, listener);
        // Held in loadTasks so that onDestroy cancels it and a late result reaches no dead screen.
        loadTasks.add(loadTask);

        // The task starts on the main thread's Handler 300 ms later, so the progress bar appears
        // only once loading actually begins.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The PENDING check keeps execute from being called on a task that has already
                // started or finished, which AsyncTask refuses with an exception.
                if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
                    showProgress();
                    loadTask.execute();
                }
            }
        }, 300L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.collage_activity_actions, menu);
        // The menu is kept so that the hardware menu key in onKeyUp can open its overflow item.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and reloaded into adsLayout on every onResume.
        adManager.pauseBannerAd();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adManager.loadBanner(this, adsLayout);
    }

    @Override
    public void finish() {
        // overridePendingTransition has to follow super.finish to change this exit's animation,
        // which is why it comes second.
        super.finish();

        // Every finish plays the slide-back transition unless finishWithoutAnimation set
        // skipExitAnimation first.
        if (!skipExitAnimation) {
            overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes whatever is open, whether panels, sticker controls, swap mode or a
        // selection, and stops there if closeOpenPanels reports that something was closed.
        if (closeOpenPanels()) {
            return;
        }
        // With unsaved changes a confirmation dialog is shown; accepting clears hasChanges and
        // calls onBackPressed again, which now takes the else branch, releases the adapters' image
        // loaders and leaves. As hasChanges starts true, even a first back press with nothing
        // edited asks.
        if (hasChanges) {
            DialogHelper dialogHelper = new DialogHelper(this);
            dialogHelper.showConfirmDialog(new DialogHelper.OnResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        setHasChanges(false);
                        onBackPressed();
                    }
                }
            });
        } else {
            releaseAdapters();
            super.onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        // Tasks are cancelled before super.onDestroy so no load or save result is delivered to
        // this activity after it is gone.
        cancelTasks();
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every activity started from here, including ShareActivity and PreferencesActivity, gets
        // the forward slide right after it starts.
        overridePendingTransition(R.anim.from_right_in, R.anim.from_left_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While busy every item, up included, is consumed and ignored.
        if (busy) {
            return true;
        }
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Standard up navigation: a new task stack is built when the parent is not already on
            // this task's back stack, otherwise the parent is brought back.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }

        if (id == R.id.action_save) {
            // All panels are closed first. From API 29 the collage is saved at once; below that
            // the storage permissions are requested and saveCollage runs from the granted
            // callback.
            showPanel(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveCollage();
            } else {
                requestStoragePermissions();
            }
            return true;
        }

        // Reset works over the current layout's frame count and, for each view, brings back the
        // EXIF rotation and refits it with adjustment value 1.
        if (id == R.id.action_reset) {
            showPanel(0);
            setHasChanges(true);
            for (int i = 0; i < collageLayout.getFrameCount(); i++) {
                collageViews.get(i).setBorderWidth(borderPx);
                collageViews.get(i).restoreExifRotation();
                collageViews.get(i).fitToFrame(1);
                // The last setBorderWidth leaves every view on the default border. resetBorderSize
                // then puts the seek bar back to the same value.
                collageViews.get(i).setBorderWidth(DisplayUtils.dpToPx(this, BORDER_DEFAULT_DP));
                collageViews.get(i).invalidate();
            }
            // setProgress fires onProgressChanged when the value differs, which runs setBorderSize
            // and brings borderPx back to the 8 dp width; if the bar already shows 8, nothing
            // fires and borderPx already holds that width.
            resetBorderSize();
            return true;
        }
        if (id == R.id.action_settings) {
            showPanel(0);
            // A missing settings activity is reported with a message instead of ending the app
            // with ActivityNotFoundException.
            try {
                startActivity(new Intent(this, PreferencesActivity.class));
            } catch (ActivityNotFoundException e) {
                AppUtils.showActivityNotFoundError(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        // The banner is hidden while a menu panel is open and shown again when it closes;
        // INVISIBLE keeps its space, so the layout does not shift.
        adManager.setBannerVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the image list is saved; everything else on screen is rebuilt from it.
        savedInstanceState.putParcelableArrayList(SAVED_URI_LIST, selectedImages);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            // The helper matches the request code and calls back into requestStoragePermissions'
            // callback, which saves or shows a toast.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        adManager.setBannerVisibility(View.INVISIBLE);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key always opens the overflow item of the action bar menu and is
        // consumed even when no menu exists yet.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (optionsMenu != null) {
                optionsMenu.performIdentifierAction(R.id.menu_overflow, 0);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Fills the layout thumbnail strip for imageCount and builds the default layout for that
     * count; for counts outside 1 to 6 neither happens and collageLayout keeps its previous value.
     */
    private void selectLayoutFor(int imageCount) {
        setupLayoutThumbnails(imageCount);
        switch (imageCount) {
            case 1:
                // Each index here is the lowest tag setupLayoutThumbnails gives for the same
                // count.
                collageLayout = buildLayout(0, canvasSize);
                break;
            case 2:
                collageLayout = buildLayout(1, canvasSize);
                break;
            case 3:
                collageLayout = buildLayout(11, canvasSize);
                break;
            case 4:
                collageLayout = buildLayout(17, canvasSize);
                break;
            case 5:
                collageLayout = buildLayout(28, canvasSize);
                break;
            case 6:
                collageLayout = buildLayout(39, canvasSize);
                break;
        }
    }


    private void finishWithoutAnimation() {
        // The flag is set before finish because finish reads it right after super.finish.
        skipExitAnimation = true;
        finish();
    }

    // Frames are given in percent of the canvas: x, y, width, height
    private FrameList buildLayout(int layoutIndex, int canvasSize) {
        // Each case adds its frames in a fixed order, and that order is the index of the view each
        // frame receives in loadCollage and applyCollageLayout. Index 0 has one frame, 1 to 10
        // two, 11 to 16 three, 17 to 27 four, 28 to 38 five and 39 to 50 six, matching the
        // thumbnail tag ranges; the eight-value list goes to FrameData unchanged.
        FrameList layout = new FrameList();
        switch (layoutIndex) {
            case 0:
                layout.addFrame(createFrame(0, 0, 100, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 1, 1, 1, 1, 1))));
                break;
            case 1:
                // Two frames stacked vertically: the top one at y 0 with height 50 and the bottom
                // one at y 50 with height 50, together covering the full canvas.
                layout.addFrame(createFrame(0, 0, 100, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 100, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 2:
                layout.addFrame(createFrame(0, 0, 50, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 1, 1, 1, 1, 1))));
                break;
            case 3:
                layout.addFrame(createFrame(0, 0, 100, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 40, 100, 60, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 4:
                layout.addFrame(createFrame(0, 0, 100, 60, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 60, 100, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 5:
                layout.addFrame(createFrame(0, 0, 40, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(40, 0, 60, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 1, 1, 1, 1, 1))));
                break;
            case 6:
                layout.addFrame(createFrame(0, 0, 60, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(60, 0, 40, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 1, 1, 1, 1, 1))));
                break;
            case 7:
                layout.addFrame(createFrame(0, 0, 100, 75, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 75, 100, 25, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 8:
                layout.addFrame(createFrame(0, 0, 25, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(25, 0, 75, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 1, 1, 1, 1, 1))));
                break;
            case 9:
                layout.addFrame(createFrame(0, 0, 100, 25, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 25, 100, 75, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 10:
                layout.addFrame(createFrame(0, 0, 75, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(75, 0, 25, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 1, 1, 1, 1, 1))));
                break;
            case 11:
                layout.addFrame(createFrame(0, 0, 100, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 12:
                layout.addFrame(createFrame(0, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 1, 1, 1, 1, 1))));
                break;
            case 13:
                layout.addFrame(createFrame(0, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 100, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 14:
                layout.addFrame(createFrame(0, 0, 50, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 15:
                // Three stacked bands of 33, 33 and 34 percent, starting at y 0, 33 and 66; the
                // last band takes the extra point so the heights add up to 100.
                layout.addFrame(createFrame(0, 0, 100, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 33, 100, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 66, 100, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 16:
                layout.addFrame(createFrame(0, 0, 33, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 33, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 0, 34, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 1, 1, 1, 1, 1))));
                break;
            case 17:
                layout.addFrame(createFrame(0, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 1, 1, 1, 1))));
                break;

            case 18:
                // Three tiles of widths 33, 34 and 33 across the top 40 percent, over one
                // full-width frame for the lower 60 percent.
                layout.addFrame(createFrame(0, 0, 33, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 34, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 2, 2, 1, 2, 1))));
                layout.addFrame(createFrame(67, 0, 33, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 40, 100, 60, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 19:
                layout.addFrame(createFrame(0, 0, 40, 60, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(40, 0, 60, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 60, 40, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(40, 40, 60, 60, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 1, 1, 1, 1))));
                break;

            case 20:
                layout.addFrame(createFrame(0, 0, 100, 25, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 25, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 3, 1, 1, 1, 2))));
                layout.addFrame(createFrame(50, 25, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 75, 100, 25, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 21:
                layout.addFrame(createFrame(0, 0, 55, 55, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(55, 0, 45, 55, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 55, 45, 45, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(45, 55, 55, 45, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 22:
                layout.addFrame(createFrame(0, 0, 100, 25, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 4, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 25, 100, 25, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 4, 1, 4, 1, 3, 1, 2))));
                layout.addFrame(createFrame(0, 50, 100, 25, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 4, 1, 4, 1, 2, 1, 3))));
                layout.addFrame(createFrame(0, 75, 100, 25, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 4, 1, 1, 1, 1, 1, 1))));
                break;
            case 23:
                layout.addFrame(createFrame(0, 0, 25, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 4, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(25, 0, 25, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(4, 1, 4, 1, 3, 1, 2, 1))));
                layout.addFrame(createFrame(50, 0, 25, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(4, 1, 4, 1, 2, 1, 3, 1))));
                layout.addFrame(createFrame(75, 0, 25, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(4, 1, 1, 1, 1, 1, 1, 1))));
                break;

            case 24:
                layout.addFrame(createFrame(0, 0, 100, 60, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 60, 35, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(35, 60, 30, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(65, 60, 35, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 25:
                layout.addFrame(createFrame(0, 0, 60, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(60, 0, 40, 35, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(60, 35, 40, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(60, 65, 40, 35, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 26:
                layout.addFrame(createFrame(0, 0, 40, 35, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(40, 0, 60, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 35, 40, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 65, 40, 35, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 1, 1, 1, 1, 1))));
                break;
            case 27:
                // Areas add up to the full canvas: 33x33 + 67x33 + 33x67 + 67x67 = 1089 + 2211 +
                // 2211 + 4489 = 10000 square percent.
                layout.addFrame(createFrame(0, 0, 33, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 67, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 33, 33, 67, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 33, 67, 67, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 28:
                layout.addFrame(createFrame(0, 0, 100, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 34, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(50, 34, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 67, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 67, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 29:
                layout.addFrame(createFrame(0, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 2, 2, 1, 2, 1))));
                layout.addFrame(createFrame(0, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 0, 34, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 1, 1, 1, 1, 1))));
                break;
            case 30:
                layout.addFrame(createFrame(0, 0, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 33, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(50, 33, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 66, 100, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 31:
                layout.addFrame(createFrame(0, 0, 34, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(34, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 2, 2, 1, 2, 1))));
                layout.addFrame(createFrame(67, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(34, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(67, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 32:
                layout.addFrame(createFrame(0, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 33, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(50, 66, 50, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 33:
                layout.addFrame(createFrame(0, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 50, 34, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 34:
                layout.addFrame(createFrame(0, 0, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 33, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 66, 50, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 35:
                layout.addFrame(createFrame(0, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 2, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 0, 34, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 50, 50, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 36:
                // A pinwheel: four 70x30 or 30x70 frames around a 40x40 centre frame at 30,30;
                // their areas, 4 x 2100 + 1600 = 10000, cover the canvas exactly.
                layout.addFrame(createFrame(0, 0, 70, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(70, 0, 30, 70, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 30, 30, 70, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(30, 30, 40, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(30, 70, 70, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 37:
                layout.addFrame(createFrame(0, 0, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 33, 100, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 67, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 67, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 38:
                layout.addFrame(createFrame(0, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 34, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(67, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(67, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 39:
                layout.addFrame(createFrame(0, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 2, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 0, 34, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 50, 33, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 50, 34, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 40:
                layout.addFrame(createFrame(0, 0, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 33, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(50, 33, 50, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 66, 50, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 66, 50, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 41:
                layout.addFrame(createFrame(0, 0, 50, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 0, 50, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 30, 33, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 3, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 30, 33, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 3, 2, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 30, 34, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 70, 100, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 42:
                layout.addFrame(createFrame(0, 0, 30, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(30, 0, 40, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 2, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(30, 33, 40, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 2, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(30, 66, 40, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(70, 0, 30, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(70, 50, 30, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 1, 1, 1, 1, 1, 1))));
                break;
            case 43:
                layout.addFrame(createFrame(0, 0, 100, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 30, 33, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 3, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 30, 33, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 3, 2, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 30, 34, 40, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 70, 50, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(50, 70, 50, 30, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 44:
                layout.addFrame(createFrame(0, 0, 30, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 50, 30, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(30, 0, 40, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 3, 2, 1, 2, 1))));
                layout.addFrame(createFrame(30, 33, 40, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 3, 3, 2, 2, 2, 2))));
                layout.addFrame(createFrame(30, 66, 40, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(70, 0, 30, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 1, 1, 1, 1, 1))));
                break;

            case 45:
                // One 66x66 frame in the top-left corner with five smaller frames down the right
                // side and along the bottom; the areas 4356 + 4 x 1122 + 1156 add up to 10000.
                layout.addFrame(createFrame(0, 0, 66, 66, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 3, 1, 1, 2, 2))));
                layout.addFrame(createFrame(66, 0, 34, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(66, 33, 34, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 66, 33, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 66, 33, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 66, 34, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 1, 1, 1, 1, 1, 1))));
                break;
            case 46:
                layout.addFrame(createFrame(0, 0, 34, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 33, 34, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 3, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(34, 0, 66, 66, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 3, 2, 1, 1, 2))));
                layout.addFrame(createFrame(0, 66, 34, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(34, 66, 33, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(67, 66, 33, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 1, 1, 1, 1, 1, 1))));
                break;

            case 47:
                layout.addFrame(createFrame(0, 0, 34, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(34, 0, 33, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 3, 2, 1, 2, 1))));
                layout.addFrame(createFrame(67, 0, 33, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 34, 34, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 3, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 67, 34, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(34, 34, 66, 66, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 1, 1, 2, 2, 1, 1))));
                break;
            case 48:
                layout.addFrame(createFrame(0, 0, 33, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 33, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 3, 2, 1, 2, 1))));
                layout.addFrame(createFrame(66, 0, 34, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 34, 66, 66, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 3, 1, 1, 2, 2, 1))));
                layout.addFrame(createFrame(66, 34, 34, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(66, 67, 34, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 3, 1, 1, 1, 1, 1, 1))));
                break;

            case 49:
                layout.addFrame(createFrame(0, 0, 33, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 67, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 1, 1, 3, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 33, 50, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(50, 33, 50, 34, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 3, 1, 2, 1, 2))));
                layout.addFrame(createFrame(0, 67, 67, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 3, 2, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(67, 67, 33, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(2, 3, 1, 1, 1, 1, 1, 1))));
                break;

            case 50:
                layout.addFrame(createFrame(0, 0, 33, 67, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 3, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(0, 67, 33, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 2, 3, 1, 1, 1, 1, 1))));
                layout.addFrame(createFrame(33, 0, 34, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 3, 2, 2, 1, 2, 1))));
                layout.addFrame(createFrame(33, 50, 34, 50, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 3, 1, 2, 1, 2, 1))));
                layout.addFrame(createFrame(67, 0, 33, 33, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 1, 1, 2, 1, 1, 1, 1))));
                layout.addFrame(createFrame(67, 33, 33, 67, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(3, 2, 1, 1, 1, 1, 1, 1))));
                break;

            // An index with no case gets a single frame covering the whole canvas.
            default:
                layout.addFrame(createFrame(0, 0, 100, 100, canvasSize,
                        new ArrayList<Integer>(Arrays.asList(1, 1, 2, 3, 1, 1, 1, 1))));
                break;

        }

        return layout;
    }

    private FrameData createFrame(int x, int y, int w, int h, int canvasSize, List<Integer> edges) {
        // Every frame is created through here so each carries the current rightToLeft flag; x, y,
        // w, h and canvasSize go to FrameData as given.
        return new FrameData(x, y, w, h, canvasSize, edges, rightToLeft);
    }

    private void swapViews(int index1, int index2) {
        // exchangeState is called on the view at index1 with the view at index2; neither view
        // moves in collageViews or in the container, so frame order stays as it was.
        collageViews.get(index1).exchangeState(collageViews.get(index2));
        // Brings the edit controls back and closes the panels once the swap is done.
        restoreSwapPanel();
    }

    private void removeLoadTask(AsyncTask loadTask) {
        // Removing an entry that is not in the list leaves loadTasks unchanged.
        loadTasks.remove(loadTask);
    }

    private void restoreSwapPanel() {
        // Undoes what the swap button did to the edit bar: the edit controls come back, the swap
        // hint goes away, and showPanel(0) closes every panel.
        picEditPanel.setVisibility(View.VISIBLE);
        swapText.setVisibility(View.GONE);
        showPanel(0);
    }

    /**
     * panelIndex picks one of six behaviours: 0 closes everything with slide-out animations, 1 and
     * 2 hide the other panels at once and drop the selection, 3 toggles the layout grid, 4 hides
     * the pattern grid and 5 opens the picture-edit bar. Other values do nothing.
     */
    private void showPanel(int panelIndex) {
        switch (panelIndex) {
            case 0: // close every panel
                if (patternGridLayout.isShown()) {
                    animateOut(patternGridLayout);
                }
                if (stickerGridLayout.isShown()) {
                    animateOut(stickerGridLayout);
                }
                // With the edit bar open the highlight is removed; outside swap mode selectedIndex
                // keeps its value, so the move and rotate buttons still act on that image.
                if (picEditBar.isShown()) {
                    if (selectedIndex > -1) {
                        collageViews.get(selectedIndex).setSelected(false);
                        collageViews.get(selectedIndex).invalidate();
                        if (swapMode) {
                            swapMode = false;
                            selectedIndex = -1;
                        }
                    }
                    // Every branch that hides a bottom panel brings mainToolbarBtns back, so the
                    // bar is never left empty.
                    animateIn(mainToolbarBtns);
                    animateOut(picEditBar);
                    bottomToolbar.setBackgroundColor(primaryToolbarColor);
                }
                if (gridSelection.isShown()) {
                    animateIn(mainToolbarBtns);
                    animateOut(gridSelection);
                }
                if (toolbarBorder.isShown()) {
                    animateIn(mainToolbarBtns);
                    animateOut(toolbarBorder);
                    bottomToolbar.setBackgroundColor(primaryToolbarColor);
                }
                // Closing everything also hides the controls of every sticker.
                clearStickerSelection();
                break;

            case 1:
                if (patternGridLayout.isShown()) {
                    // Cases 1 to 3 hide panels at once with GONE and no animation.
                    patternGridLayout.setVisibility(View.GONE);
                }
                if (picEditBar.isShown()) {
                    picEditBar.setVisibility(View.GONE);
                }
                if (gridSelection.isShown()) {
                    gridSelection.setVisibility(View.GONE);
                }
                if (toolbarBorder.isShown()) {
                    toolbarBorder.setVisibility(View.GONE);
                }
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).setSelected(false);
                    collageViews.get(selectedIndex).invalidate();
                    // Cancel swapping views
                    if (swapMode) {
                        // restoreSwapPanel itself calls showPanel(0), so a swap cancelled here
                        // also runs the close-all pass before the selection is cleared below.
                        restoreSwapPanel();
                    }
                    selectedIndex = -1;
                    swapMode = false;
                }
                break;

            case 2:
                if (patternGridLayout.isShown()) {
                    patternGridLayout.setVisibility(View.GONE);
                }
                if (picEditBar.isShown()) {
                    picEditBar.setVisibility(View.GONE);
                }
                if (gridSelection.isShown()) {
                    gridSelection.setVisibility(View.GONE);
                }
                if (toolbarBorder.isShown()) {
                    toolbarBorder.setVisibility(View.GONE);
                }
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).setSelected(false);
                    collageViews.get(selectedIndex).invalidate();
                    // Cancel swapping views
                    if (swapMode) {
                        restoreSwapPanel();
                    }
                    selectedIndex = -1;
                    swapMode = false;
                }
                break;

            case 3: // toggle the grid layout panel
                if (patternGridLayout.isShown()) {
                    patternGridLayout.setVisibility(View.GONE);
                }
                if (picEditBar.isShown()) {
                    picEditBar.setVisibility(View.GONE);
                }
                if (toolbarBorder.isShown()) {
                    toolbarBorder.setVisibility(View.GONE);
                }
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).setSelected(false);
                    collageViews.get(selectedIndex).invalidate();
                    // Cancel swapping views
                    if (swapMode) {
                        restoreSwapPanel();
                    }
                    selectedIndex = -1;
                    swapMode = false;
                }
                // Case 3 toggles the layout grid after the other panels have been hidden, so it
                // ends as the only open panel or with none open.
                if (gridSelection.isShown()) {
                    gridSelection.setVisibility(View.GONE);
                } else {
                    gridSelection.setVisibility(View.VISIBLE);
                }
                break;

            case 4:
                if (patternGridLayout.isShown()) {
                    patternGridLayout.setVisibility(View.GONE);
                }
                break;

            case 5: // picture edit panel
                // Visibility is read once before any animation, because animateIn sets picEditBar
                // visible at once and would change later checks. If the grid or border panel is
                // open the edit bar replaces it; if neither is, it replaces the main buttons; if
                // the edit bar is already shown none of the three branches runs.
                boolean isGridLayoutPanelShown = gridSelection.isShown();
                boolean isBorderPanelVisible = toolbarBorder.isShown();
                boolean isPicEditPanelVisible = picEditBar.isShown();
                if (!isPicEditPanelVisible && isGridLayoutPanelShown) {
                    // The bar colour is left alone here because the layout grid already opened
                    // with the accent colour.
                    animateIn(picEditBar);
                    animateOut(gridSelection);
                }
                if (!isPicEditPanelVisible && isBorderPanelVisible) {
                    animateIn(picEditBar);
                    animateOut(toolbarBorder);
                    bottomToolbar.setBackgroundColor(accentColor);
                }
                if (!isPicEditPanelVisible &&!isBorderPanelVisible && !isGridLayoutPanelShown) {
                    animateIn(picEditBar);
                    animateOut(mainToolbarBtns);
                    bottomToolbar.setBackgroundColor(accentColor);
                }
                if (patternGridLayout.isShown()) {
                    animateOut(patternGridLayout);
                }
                if (stickerGridLayout.isShown()) {
                    animateOut(stickerGridLayout);
                }
                break;
        }
    }

    private void animateOut(View v) {
        // A new animation is loaded for each call because its listener sets this view GONE at the
        // end; the view stays visible, and isShown stays true, until the slide-out finishes.
        Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        v.startAnimation(slideOutAnimation);
    }

    private void animateIn(View v) {
        // The view is made visible before the shared slide-in starts so it is drawn while it
        // slides up.
        v.setVisibility(View.VISIBLE);
        v.startAnimation(slideInAnimation);
    }

    private void showProgress() {
        // Called when the load task starts and when an export format is chosen.
        busy = ViewVisibilityUtil.applyVisibility(progressBar, 1);
    }

    private void hideProgress() {
        // Called when a load finishes or fails and when a save succeeds or fails.
        busy = ViewVisibilityUtil.applyVisibility(progressBar, 0);
    }

    /**
     * Hides the controls of every sticker in the container and returns true only if at least one
     * sticker had them showing; with no container it returns false.
     */
    private boolean clearStickerSelection() {
        boolean cleared = false;
        if (collageContainer == null) {
            return false;
        }
        for (int i = 0;i < collageContainer.getChildCount();i++) {
            View v = collageContainer.getChildAt(i);
            if (v instanceof StickerView) {
                StickerView sticker = (StickerView) v;
                if (sticker.isShowDrawController()) {
                    sticker.setShowDrawController(false);
                    cleared = true;

                }
            }
        }
        return cleared;
    }

    /**
     * Closes every open panel, sticker control, swap mode and selection, and returns true if
     * anything was closed; onBackPressed uses that result to decide whether the press is consumed.
     */
    private boolean closeOpenPanels() {
        boolean closed = clearStickerSelection();

        if (patternGridLayout.isShown()) {
            closed = true;
            animateOut(patternGridLayout);
        }
        if (stickerGridLayout.isShown()) {
            closed = true;
            animateOut(stickerGridLayout);
        }
        if (toolbarBorder.isShown()) {
            closed = true;
            animateOut(toolbarBorder);
            animateIn(mainToolbarBtns);
            bottomToolbar.setBackgroundColor(primaryToolbarColor);
        }
        if (gridSelection.isShown()) {
            closed = true;
            animateOut(gridSelection);
            animateIn(mainToolbarBtns);
            bottomToolbar.setBackgroundColor(primaryToolbarColor);
        }
        // Swap mode is ended before the selection is cleared so the edit controls return in place
        // of the swap hint.
        if (swapMode) {
            closed = true;
            picEditPanel.setVisibility(View.VISIBLE);
            swapText.setVisibility(View.GONE);
            swapMode = false;
        }
        if (selectedIndex > -1) {
            closed = true;
            collageViews.get(selectedIndex).setSelected(false);
            collageViews.get(selectedIndex).invalidate();
            selectedIndex = -1;
            swapMode = false;
            if (picEditBar.isShown()) {
                animateOut(picEditBar);
                animateIn(mainToolbarBtns);
                bottomToolbar.setBackgroundColor(primaryToolbarColor);
            }
        }
        return closed;
    }

    private void saveCollage() {
        // Panels and selections are closed before the storage check, so the export dialog opens
        // over a plain collage.
        closeOpenPanels();

        int status = StorageManager.getInstance().getStorageState();

        // States 0 and 1 both export, state 2 shows the storage error dialog, and any other value
        // does nothing.
        switch (status) {
            case 0:
                exportCollage();
                break;
            case 1:
                exportCollage();
                break;
            case 2:
                DialogHelper.showStorageErrorDialog(this);
                break;
        }
    }

    private void exportCollage() {
        // The save runs only after a format is chosen in the dialog; closing the dialog without a
        // choice saves nothing.
        DialogHelper dialogHelper = new DialogHelper(this,
                new DialogHelper.OnFormatSelectedListener() {
            @Override
            public void onFormatSelected(Bitmap.CompressFormat compressFormat) {
                showProgress();
                // The adapters' image loaders are released before the save task starts.
                releaseAdapters();

                // itemData is rebuilt in view order for each save so that it reflects the latest
                // edits, swaps and layout.
                itemData.clear();

                for (int i = 0; i < collageViews.size(); i++) {
                    itemData.add(collageViews.get(i).getItemData());
                }

                // Stickers are gathered after the image views, from the container as it is at this
                // moment.
                collectStickers();

                final SaveCollageTask.Listener listener = new SaveCollageTask.Listener() {
                    @Override
                    public void onSaved(File file, boolean savedToPublic) {
                        // Each successful save counts toward the rating prompt.
                        RatingPrompt.incrementLaunchCount(CollageActivity.this);

                        // The authority must match the FileProvider declared for the app, and the
                        // file must lie inside its configured paths, otherwise getUriForFile
                        // throws.
                        Uri uriToImage = FileProvider.getUriForFile(CollageActivity.this,
                                "com.lannerel.instasizenocrop.fileprovider",
                                file);

                        Intent i = new Intent(CollageActivity.this, ShareActivity.class);
                        i.setData(uriToImage);
                        hideProgress();
                        startActivity(i);
                        // The activity closes after a save; finishWithoutAnimation keeps finish
                        // from requesting a second transition over the one startActivity just set.
                        finishWithoutAnimation();
                    }

                    @Override
                    public void onError() {
                        // On failure the progress bar goes away and the user stays on the collage,
                        // free to try again.
                        hideProgress();
                        AppUtils.showSaveError(CollageActivity.this);
                    }
                };

                // The task gets the application context and is kept in saveTask so that onDestroy
                // can cancel it.
                saveTask = new SaveCollageTask(getApplicationContext(),
                        itemData,
                        canvasSize,
                        patternName,
                        compressFormat,
                        stickersData,
                        listener);

                saveTask.execute();
            }
        });
        dialogHelper.showSaveDialog();
    }

    private void requestStoragePermissions() {
        // A new helper is made for every request and kept for onRequestPermissionsResult; a
        // denial, temporary or permanent, shows the same save-error toast.
        permissionHelper = new PermissionHelper(this,
                PermissionHelper.getRequiredPermissions(), PERMISSION_REQUEST);
        permissionHelper.requestPermissions(new PermissionHelper.Callback() {
            @Override
            public void onGranted() {
                saveCollage();
            }

            @Override
            public void onDenied() {
                Toast.makeText(CollageActivity.this, R.string.save_image_error,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPermanentlyDenied() {
                Toast.makeText(CollageActivity.this, R.string.save_image_error,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRationale(String[] deniedPermissions) {

            }
        });
    }

    private void setupPatternGrid() {
        GridView gridView = findViewById(R.id.patternGridView);

        List<String> patterns = new ArrayList<>();
        // The loop yields the 69 names "1.jpg" to "69.jpg", each later loaded from the "patterns/"
        // asset folder.
        for (int i = 1; i < 70; i++) {
            patterns.add(i + ".jpg");
        }

        // Built only on the first open of the pattern panel; later opens reuse this adapter.
        patternAdapter = new PatternAdapter(this, patterns);
        gridView.setAdapter(patternAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String patternFilename = patternAdapter.getPattern(position);
                patternName = patternFilename;
                Bitmap pattern = BitmapUtil.loadAssetBitmap(CollageActivity.this,
                        "patterns/" + patternFilename);

                // When the asset fails to load, the panel stays open and the background is
                // unchanged.
                if (pattern != null) {
                    patternGridLayout.setVisibility(View.GONE);
                    backgroundView.setPattern(pattern);
                    setHasChanges(true);
                }
            }
        });
    }

    private void setupStickerGrid() {
        GridView gridView = (GridView) findViewById(R.id.stickerGridView);

        List<String> stickerList = new ArrayList<>();
        // Names "emoji/1.png" to "emoji/874.png", loaded later under the "stickers/" asset folder,
        // so the full path reads "stickers/emoji/1.png".
        for (int i = 1; i <= 874; i++) {
            stickerList.add("emoji/" + i + ".png");
        }
        stickerAdapter = new StickerAdapter(this, stickerList);
        gridView.setAdapter(stickerAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sticker = stickerAdapter.getSticker(position);
                Bitmap bmp = BitmapUtil.loadAssetBitmap(CollageActivity.this,
                        "stickers/" + sticker);

                // Nothing happens when the asset fails to load; the sticker panel stays open
                // either way.
                if (bmp == null || collageContainer == null) {
                    return;
                }

                StickerView stickerView = new StickerView(CollageActivity.this);
                stickerView.setStickerBitmap(bmp);
                stickerView.setStickerName(sticker);
                // The sticker is added as the last child of the container, so it draws above the
                // images, and collectStickers later finds it there when saving.
                collageContainer.addView(stickerView);
                setHasChanges(true);
            }
        });
    }

    private void bindToolbarButtons() {
        // Picking a colour sets the border colour, clears patternName, stores the colour as the
        // next default and marks the collage changed.
        findViewById(R.id.btn_collage_pick_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                showPanel(0);
                DialogHelper dialogHelper = new DialogHelper(CollageActivity.this,
                        new DialogHelper.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        backgroundView.setBordersColor(color);
                        // Clearing the pattern name makes the save use the colour rather than the
                        // last chosen pattern.
                        patternName = "";
                        PreferenceHelper.setCollageBackgroundColor(CollageActivity.this, color);
                        setHasChanges(true);
                    }
                });
                // The picker opens on the current border colour.
                dialogHelper.showColorPicker(backgroundView.getBordersColor(),
                        null, false, false);
            }
        });

        findViewById(R.id.btn_collage_zoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // Opens the toolbarBorder panel in place of the main buttons on the adjustment
                // colour.
                showPanel(0);
                animateIn(toolbarBorder);
                animateOut(mainToolbarBtns);
                bottomToolbar.setBackgroundColor(adjustmentBgColor);
            }
        });

        findViewById(R.id.btnRotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (selectedIndex > -1) {
                    // Marks the collage changed even when no image is selected.
                    collageViews.get(selectedIndex).applyCommand(7);
                }
                setHasChanges(true);
            }
        });

        borderSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including the one resetBorderSize triggers, updates all
                // views and marks the collage changed.
                setBorderSize(progress);
                setHasChanges(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.btn_collage_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // The pattern button toggles its grid; when opening, it releases the sticker
                // adapter's loader, builds the pattern grid on first use and closes the other
                // panels first.
                clearStickerSelection();
                // Show panel
                if (!patternGridLayout.isShown()) {
                    if (stickerAdapter != null) {
                        stickerAdapter.releaseLoader();
                    }
                    if (patternAdapter == null) {
                        setupPatternGrid();
                    }
                    showPanel(0);
                    animateIn(patternGridLayout);
                } else {
                    // Close panel
                    animateOut(patternGridLayout);
                }
            }
        });

        findViewById(R.id.btn_collage_emoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // The sticker button mirrors the pattern button, releasing the pattern adapter's
                // loader before its own grid opens.
                clearStickerSelection();
                // Show panel
                if (!stickerGridLayout.isShown()) {
                    if (patternAdapter != null) {
                        patternAdapter.releaseLoader();
                    }
                    if (stickerAdapter == null) {
                        setupStickerGrid();
                    }
                    showPanel(0);
                    animateIn(stickerGridLayout);
                } else {
                    // Close panel
                    animateOut(stickerGridLayout);
                }
            }
        });

        findViewById(R.id.btn_collage_swap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // Swap mode starts even with no image selected; the next touch then only ends swap
                // mode without swapping.
                swapMode = true;
                picEditPanel.setVisibility(View.GONE);
                swapText.setVisibility(View.VISIBLE);
                setHasChanges(true);
            }
        });

        findViewById(R.id.btn_collage_grid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // Opens the layout thumbnails in place of the main buttons on the accent colour.
                showPanel(0);
                animateIn(gridSelection);
                animateOut(mainToolbarBtns);
                bottomToolbar.setBackgroundColor(accentColor);
            }
        });

        // The adjustment buttons from here on ignore busy and act only when an image is selected;
        // each sends its own fixed command number to that view's applyCommand and marks the
        // collage changed.
        findViewById(R.id.btn_collage_move_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(1);
                    setHasChanges(true);
                }
            }
        });

        findViewById(R.id.btn_collage_move_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(2);
                    setHasChanges(true);
                }
            }
        });

        findViewById(R.id.btn_collage_move_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(3);
                    setHasChanges(true);
                }
            }
        });

        findViewById(R.id.btn_collage_move_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(4);
                    setHasChanges(true);
                }
            }
        });

        findViewById(R.id.btn_collage_rotate_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(5);
                    setHasChanges(true);
                }
            }
        });

        findViewById(R.id.btn_collage_rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(6);
                    setHasChanges(true);
                }
            }
        });

        findViewById(R.id.btn_collage_flip_h).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(8);
                    setHasChanges(true);
                }
            }
        });

        findViewById(R.id.btn_collage_flip_v).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(9);
                    setHasChanges(true);
                }
            }
        });

        findViewById(R.id.btn_collage_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(10);
                    setHasChanges(true);
                }
            }
        });

        findViewById(R.id.btn_collage_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    collageViews.get(selectedIndex).applyCommand(11);
                    setHasChanges(true);
                }
            }
        });

    }

    /**
     * Only sets hasChanges, which decides whether a back press asks for confirmation.
     */
    private void setHasChanges(boolean changed) {
        hasChanges = changed;
    }

    private void releaseAdapters() {
        // Both adapters are created lazily, so either may still be null here.
        if (stickerAdapter != null) {
            stickerAdapter.releaseLoader();
        }

        if (patternAdapter != null) {
            patternAdapter.releaseLoader();
        }
    }

    /**
     * Inflates one thumbnail button per layout drawable for imageCount into grid_thumb_list; each
     * button's tag holds the number its click passes to applyCollageLayout. Counts outside 1 to 6
     * add nothing.
     */
    private void setupLayoutThumbnails(int imageCount) {
        LinearLayout thumbContainer = findViewById(R.id.grid_thumb_list);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (imageCount) {
            case 1:
                final int[] imgId1 = new int[]
                        {R.drawable.c1_1, R.drawable.c1_2};
                for (int a = 0; a < imgId1.length; a++) {
                    View view1 = inflater.inflate(R.layout.layout_item, null);
                    ImageButton img = view1.findViewById(R.id.grid_layout);
                    img.setImageResource(imgId1[a]);
                    // With one image both thumbnails use layout 0, and the tag, 0 or 1, becomes
                    // the adjustPoints argument instead.
                    img.setTag(a);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int layoutTag = (int) view.getTag();
                            applyCollageLayout(0, layoutTag);
                        }
                    });

                    thumbContainer.addView(view1);
                }
                break;
            case 2:
                final int[] imgId2 = new int[]
                        {R.drawable.c2_1, R.drawable.c2_2, R.drawable.c2_3, R.drawable.c2_4,
                                R.drawable.c2_5, R.drawable.c2_6, R.drawable.c2_7, R.drawable.c2_8,
                                R.drawable.c2_9, R.drawable.c2_10};
                for (int a = 0; a < imgId2.length; a++) {
                    View view2 = inflater.inflate(R.layout.layout_item, null);
                    ImageButton img = (ImageButton) view2.findViewById(R.id.grid_layout);
                    img.setImageResource(imgId2[a]);
                    // Tags run from 1 to 10, one per two-frame layout: the first thumbnail, a = 0,
                    // picks layout 1.
                    img.setTag(a + 1);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int layoutTag = (int) view.getTag();
                            applyCollageLayout(layoutTag, 1);
                        }
                    });

                    thumbContainer.addView(view2);
                }
                break;
            case 3:
                final int[] imgId3 = new int[]
                        {R.drawable.c3_1, R.drawable.c3_2, R.drawable.c3_3, R.drawable.c3_4,
                                R.drawable.c3_5, R.drawable.c3_6};
                for (int a = 0; a < imgId3.length; a++) {
                    View view3 = inflater.inflate(R.layout.layout_item, null);
                    ImageButton img = (ImageButton) view3.findViewById(R.id.grid_layout);
                    img.setImageResource(imgId3[a]);
                    // Tags 11 to 16 pick the three-frame layouts.
                    img.setTag(11 + a);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int layoutTag = (int) view.getTag();
                            applyCollageLayout(layoutTag, 1);
                        }
                    });

                    thumbContainer.addView(view3);
                }
                break;
            case 4:
                final int[] imgId4 = new int[]
                        {R.drawable.c4_1, R.drawable.c4_2, R.drawable.c4_3, R.drawable.c4_4,
                                R.drawable.c4_5, R.drawable.c4_6, R.drawable.c4_7, R.drawable.c4_8,
                                R.drawable.c4_9, R.drawable.c4_10, R.drawable.c4_11};
                for (int a = 0; a < imgId4.length; a++) {
                    View view4 = inflater.inflate(R.layout.layout_item, null);
                    ImageButton img = (ImageButton) view4.findViewById(R.id.grid_layout);
                    img.setImageResource(imgId4[a]);
                    // Tags 17 to 27 pick the four-frame layouts: the third thumbnail, a = 2, picks
                    // layout 19.
                    img.setTag(17 + a);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int layoutTag = (int) view.getTag();
                            applyCollageLayout(layoutTag, 1);
                        }
                    });

                    thumbContainer.addView(view4);
                }
                break;
            case 5:
                final int[] imgId5 = new int[]
                        {R.drawable.c5_1, R.drawable.c5_2, R.drawable.c5_3, R.drawable.c5_4,
                                R.drawable.c5_5, R.drawable.c5_6, R.drawable.c5_7, R.drawable.c5_8,
                                R.drawable.c5_9, R.drawable.c5_10, R.drawable.c5_11};

                for (int a = 0; a < imgId5.length; a++) {
                    View view5 = inflater.inflate(R.layout.layout_item, null);
                    ImageButton img = (ImageButton) view5.findViewById(R.id.grid_layout);
                    img.setImageResource(imgId5[a]);
                    // Tags 28 to 38 pick the five-frame layouts.
                    img.setTag(28 + a);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int layoutTag = (int) view.getTag();
                            applyCollageLayout(layoutTag, 1);
                        }
                    });

                    thumbContainer.addView(view5);
                }
                break;
            case 6:
                final int[] imgId6 = new int[]
                        {R.drawable.c6_1, R.drawable.c6_2, R.drawable.c6_3, R.drawable.c6_4,
                                R.drawable.c6_5, R.drawable.c6_6, R.drawable.c6_7,
                                R.drawable.c6_8, R.drawable.c6_9, R.drawable.c6_10,
                                R.drawable.c6_11, R.drawable.c6_12};

                for (int a = 0; a < imgId6.length; a++) {
                    View view6 = inflater.inflate(R.layout.layout_item, null);
                    ImageButton img = (ImageButton) view6.findViewById(R.id.grid_layout);
                    img.setImageResource(imgId6[a]);
                    // Tags 39 to 50 pick the six-frame layouts.
                    img.setTag(39 + a);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int layoutTag = (int) view.getTag();
                            applyCollageLayout(layoutTag, 1);
                        }
                    });

                    thumbContainer.addView(view6);
                }
                break;
        }
    }

    private void resetBorderSize() {
        // Puts the label and the seek bar back to the default; the seek bar listener then carries
        // the value on to the views.
        borderSizeText.setText(String.valueOf(BORDER_DEFAULT_DP));
        borderSizeSeekBar.setProgress(BORDER_DEFAULT_DP);
    }

    private void setBorderSize(int progress) {
        // The label shows the dp value while borderPx holds the pixel width, and every view
        // receives the new width and is redrawn.
        borderSizeText.setText(String.valueOf(progress));
        borderPx = DisplayUtils.dpToPx(this, progress);
        for (int i = 0; i < collageViews.size(); i++) {
            collageViews.get(i).setBorderWidth(borderPx);
            collageViews.get(i).invalidate();
        }
    }

    private void cancelTasks() {
        if (!loadTasks.isEmpty()) {
            // cancel(true) may interrupt a task that is already running; tasks that have already
            // finished are unaffected.
            for (int i = 0; i < loadTasks.size(); i++) {
                loadTasks.get(i).cancel(true);
            }
        }

        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }

    private void collectStickers() {
        // Builds a new stickersData list from every StickerView in the container, in child order,
        // for the save that follows.
        if (collageContainer == null) {
            return;
        }

        int count = collageContainer.getChildCount();
        stickersData = new ArrayList<>();
        for (int i = 0;i < count;i++) {
            View v = collageContainer.getChildAt(i);
            if (v instanceof StickerView) {
                StickerView sticker = (StickerView) v;
                stickersData.add(sticker.getData());
            }
        }
    }
}
