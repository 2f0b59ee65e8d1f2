/*
 * Hosts a photo adjustment screen where one seek bar drives six tone controls (contrast,
 * brightness, saturation, exposure, warmth and vignette) on a single ColorAdjustFilter shown live
 * in a GPUImageView. onCreate gets the image Uri from the intent or the saved state and loads it
 * with LoadBitmapTask, rotating it by its EXIF orientation. Tool buttons set currentAdjustment and
 * move the bar to that tool's stored 0..100 value. The bar listener maps the value into filter
 * units and re-renders. On Done, FilterSaveTask writes the image, and the activity returns the
 * saved Uri plus the accumulated filter list. The busy flag blocks input while loading or saving.
 */
package com.lannerel.instasizenocrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ads.AdManager;
import app.ads.DisplayUtils;
import app.ads.ExifHelper;
import app.ads.GpuFilterUtil;
import app.ads.ViewVisibilityUtil;
import app.collage.LoadBitmapTask;
import app.util.AppUtils;
import app.options.SaveOptions;
import app.exif.ExifData;
import app.filter.ColorAdjustFilter;
import app.image.BitmapUtil;
import app.save.FilterSaveTask;

import com.lannerel.instasizenocrop.filters.GPUImageView;
import com.lannerel.instasizenocrop.objects.SelectedFilters;
import com.lannerel.instasizenocrop.utility.BaseApp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ActivityAdjust extends AppCompatActivity {
    /**
     * Selects which field and filter setter the seek bar drives; assigned by the tool buttons and
     * read by the bar listener and highlightTool.
     */
    private Adjustment currentAdjustment;
    /**
     * Raw 0..100 bar positions, one per tool, kept so each tool's slider position survives
     * switching tools; 50 maps to the neutral value for most tools, e.g. brightness 50 gives 0.0
     * and saturation 50 gives 1.0.
     */
    private int contrastValue = 50;
    private int brightnessValue = 50;
    private int saturationValue = 50;
    private int exposureValue = 50;
    private int warmthValue = 50;
    /**
     * Starts at the top of the range, which toVignette maps to 0.7.
     */
    private int vignetteValue = 100;
    private int gammaValue = 50;

    private Uri outputUri = null;
    private GPUImageView gpuImageView;
    private ColorAdjustFilter filter;
    /**
     * Filters handed to FilterSaveTask; the live adjust filter is appended to it when Done is
     * pressed.
     */
    private List selectedFilters;
    /**
     * Mirrors the progress bar state; while true, tool clicks, bar changes, back presses and Done
     * are ignored.
     */
    private boolean busy = false;
    private FilterSaveTask saveTask = null;
    private LoadBitmapTask loadTask = null;
    private Intent resultIntent = null;
    private Button contrastButton;
    private Button brightnessButton;
    private Button saturationButton;
    private Button exposureButton;
    private Button warmthButton;
    private Button vignetteButton;
    private SeekBar strengthBar;
    private HorizontalScrollView toolScrollView;
    private View progressBar;
    private RelativeLayout buttonsLayout;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private LinearLayout adsLayout;
    private AdManager adsManager;
    /**
     * Filters applied before this screen, taken from the intent or saved state; the adjust
     * settings are appended to it on a successful save.
     */
    private ArrayList filterList = null;

    // How the result is written; it carries the photo's EXIF to the save.
    private SaveOptions saveOptions = new SaveOptions();

    /**
     * Sets up the window and views, binds listeners, chooses the image source and starts loading
     * it, then loads ads and applies system bar insets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both system bars get a dark style with a transparent scrim.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT));
        // The default result is cancelled, so leaving without saving reports RESULT_CANCELED.
        super.onCreate(savedInstanceState);
        BaseApp.initialize(this);
        setResult(RESULT_CANCELED, new Intent());

        // Initialize Design
        setContentView(R.layout.activity_adjust);
        Toolbar toolbar = findViewById(R.id.toolbar);

        Window window = getWindow();
        // On Android P and later, content may extend into the short-edge display cutout and under
        // translucent system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        buttonsLayout = findViewById(R.id.buttons);
        contrastButton = findViewById(R.id.btn_contrast);
        brightnessButton = findViewById(R.id.btn_brightness);
        saturationButton = findViewById(R.id.btn_saturation);
        exposureButton = findViewById(R.id.btn_exposure);
        warmthButton = findViewById(R.id.btn_warmth);
        vignetteButton = findViewById(R.id.btn_vignette);
        progressBar = findViewById(R.id.progressBar);
        strengthBar = findViewById(R.id.fxStrenght);
        toolScrollView = findViewById(R.id.adjustScrollBar);
        gpuImageView = findViewById(R.id.gpuimage);
        selectedFilters = new LinkedList<>();
        // Shows the spinner from the start, since an image load begins later in this method.
        ViewVisibilityUtil.applyVisibility(progressBar, 1);
        // Listeners are bound before the bar is set below, so setStrengthProgress can reach the
        // bar listener.
        bindListeners();
        // Initialize Filters
        filter = new ColorAdjustFilter();
        gpuImageView.setFilter(filter);
        // Must be set before setStrengthProgress, so that a change the bar reports is applied as
        // contrast.
        currentAdjustment = Adjustment.CONTRAST;

        // Padding is kept in pixels so highlightTool and resetToolBackground can restore it after
        // each background swap.
        paddingLeft = DisplayUtils.dpToPx(this, 12);
        paddingTop = DisplayUtils.dpToPx(this, 8);
        paddingRight = DisplayUtils.dpToPx(this, 12);
        paddingBottom = DisplayUtils.dpToPx(this, 4);

        contrastButton.setBackgroundResource(R.drawable.btn_adjust_toolbar_selected);
        contrastButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        setStrengthProgress(contrastValue);

        // The keys read here are the ones written by onSaveInstanceState.
        if (savedInstanceState != null) { // recovering after rotation, etc.
            // Restoring all previously edited or selected filters
            outputUri = savedInstanceState.getParcelable("editPicUri");
            filterList = savedInstanceState.getParcelableArrayList("filterList");
            loadImage(outputUri);
        } else {
            // check the passed in Parcelable intent extras.
            filterList = GpuFilterUtil.getFilterList(getIntent());

            readOutputUri(getIntent());

            // Without a Uri there is nothing to edit, so the screen shows an error and closes with
            // the cancelled result.
            if (outputUri != null) {
                loadImage(outputUri);
            }
            else {
                AppUtils.showLoadError(this);
                finish();
            }
        }
        gpuImageView.requestRender();
        adsLayout = findViewById(R.id.adsLayout);
        adsManager = AdManager.getInstance();
        adsManager.loadInterstitialAd(this);

        // Apply the system bar insets to the toolbar and the bottom buttons
        ViewCompat.setOnApplyWindowInsetsListener(
                window.getDecorView(),
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(
                            View view, WindowInsetsCompat insets) {
                        // Takes the larger of system bar and cutout insets, so toolbar text stays
                        // clear of a notch in landscape.
                        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());

                        toolbar.setPadding(statusBars.left, 0, statusBars.right, 0);
                        buttonsLayout.setPadding(0, 0, 0, statusBars.bottom);
                        // The insets are returned unchanged, so child views can still receive
                        // them.
                        return insets;
                    }
                });
    }

    /**
     * Back does nothing while a load or save is running.
     */
    @Override
    public void onBackPressed() {
      if (busy) {
          return;
      }
      super.onBackPressed();
    }

    // Reads the photo's Uri, passed in under MediaStore.EXTRA_OUTPUT ("output")
    protected void readOutputUri(Intent intent){
        Bundle extras = intent.getExtras();
        if (extras != null) {
            outputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
        }
    }
    /**
     * Loads the image off the UI thread; the listener runs with the result and either shows the
     * image or closes the editor.
     */
    private void loadImage(Uri uri){
        LoadBitmapTask.BitmapListener listener = new LoadBitmapTask.BitmapListener() {
            @Override
            public void onBitmapLoaded(AsyncTask task, Bitmap result, int[] colorStats) {
                // Read Exif orientation value
                ExifData exif = ExifHelper.readExifData(getApplicationContext(), outputUri);
                saveOptions.setExif(exif);
                Integer exifOrientation = exif.getTagValue(ExifData.TAG_ORIENTATION);
                // A missing orientation tag counts as 0 degrees, so no rotation is done.
                int orientation = 0;
                if (exifOrientation != null)
                    orientation = ExifData.orientationToDegrees(exifOrientation.shortValue());

                if (orientation != 0) {
                    // A null result from rotation is treated as a load failure.
                    Bitmap rotated = BitmapUtil.rotateBitmap(result, orientation);
                    if (rotated != null) {
                        gpuImageView.setImage(rotated);
                        hideProgress();
                    } else {
                        hideProgress();
                        AppUtils.showLoadError(ActivityAdjust.this);
                        closeEditor();
                    }
                } else {
                    gpuImageView.setImage(result);
                    hideProgress();
                    loadTask = null;
                }
            }

            @Override
            public void onLoadFailed(AsyncTask task) {
                hideProgress();
                AppUtils.showLoadError(ActivityAdjust.this);
                closeEditor();
            }
        };
        // Load and scale the image
        int screenWidth = DisplayUtils.getScreenWidth(this);
        // The screen width is passed to the loader as a size limit for the decoded bitmap.
        loadTask = new LoadBitmapTask(this, uri, screenWidth, false, listener);
        loadTask.execute();
        // The spinner is shown after execute(), and busy is set from its visibility change.
        showProgress();
    }

    /**
     * Activity launches and finish() use paired slide animations: a new screen slides in from the
     * right, and leaving slides back the other way.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.from_right_in, R.anim.from_left_out);
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.from_right_in, R.anim.from_left_out);
    }

    @Override
    protected void onPause() {
        adsManager.pauseBannerAd();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting the banner load to adsLayout runs it later on the UI thread, after the view is
        // laid out.
        adsLayout.post(new Runnable() {
            @Override
            public void run() {
                adsManager.loadBanner(ActivityAdjust.this, adsLayout);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Running tasks are cancelled here so their listeners do not act on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                super.onBackPressed();
                return true;
            // Done is ignored while busy; showProgress sets busy, which stops a second tap from
            // starting another save.
            case R.id.action_done:
                if (!busy) {
                    showProgress();
                    // The live filter already holds every value set with the bar, so adding it
                    // once is enough for the save.
                    selectedFilters.add(filter);
                    resultIntent = new Intent();
                    saveTask = new FilterSaveTask(getApplicationContext(), outputUri, selectedFilters, saveOptions,
                            new FilterSaveTask.SaveListener() {
                                @Override
                                public void onSaved(Uri u) {
                                    hideProgress();
                                    // A null Uri means the save failed; the screen closes with a
                                    // cancelled result.
                                    if (u == null) {
                                        AppUtils.showSaveError(ActivityAdjust.this);
                                        setResult(RESULT_CANCELED, resultIntent);
                                        closeEditor();
                                    } else { // pass saved image back
                                        resultIntent.setData(u);

                                        // A null filterList means no earlier filters were passed
                                        // in, so a new list is started.
                                        if (filterList == null)
                                            // Starting a new list
                                            filterList = GpuFilterUtil.createFilterList();
                                        // Adding Adjust Filters to the applied filter list
                                        filterList.add(new SelectedFilters(
                                                toContrast(contrastValue),
                                                toBrightness(brightnessValue),
                                                toSaturation(saturationValue),
                                                toExposure(exposureValue),
                                                toWarmth(warmthValue),
                                                toVignette(vignetteValue)
                                        ));

                                        // Pass all applied filters to be used again
                                        resultIntent.putParcelableArrayListExtra("com.lannerel.instasizenocrop.FilterArray", filterList);
                                        setResult(RESULT_OK, resultIntent);
                                        closeEditor();
                                    }
                                }
                            });
                    saveTask.execute();
                }
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    private void closeEditor(){
        finish();
    }

    /**
     * Keeps the image Uri and the filter chain so onCreate can reload them after a rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("editPicUri", outputUri);
        outState.putParcelableArrayList("filterList", filterList);
        super.onSaveInstanceState(outState);
    }

    /**
     * busy follows the value that applyVisibility returns for the spinner, so input blocking
     * tracks the spinner.
     */
    private void showProgress() {
        busy = ViewVisibilityUtil.applyVisibility(progressBar, 1);
    }

    private void hideProgress() {
        busy = ViewVisibilityUtil.applyVisibility(progressBar, 0);
    }

    /**
     * Highlights the tapped button and resets the one for the old currentAdjustment, so callers
     * must call this before assigning the new adjustment.
     */
    private void highlightTool(View button){
        button.setBackgroundResource(R.drawable.btn_adjust_toolbar_selected);
        // restore the padding after changing the background
        button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        switch (currentAdjustment){
            case CONTRAST:
                resetToolBackground(contrastButton);
                break;

            case BRIGHTNESS:
                resetToolBackground(brightnessButton);
                break;

            case SATURATION:
                resetToolBackground(saturationButton);
                break;

            case EXPOSURE:
                resetToolBackground(exposureButton);
                break;

            case WARMTH:
                resetToolBackground(warmthButton);
                break;

            case VIGNETTE:
                resetToolBackground(vignetteButton);
                break;

            default:
                break;
        }
    }

    /**
     * Setting a background drawable can replace a view's padding with the drawable's own padding,
     * so the fixed padding is set again afterwards.
     */
    private void resetToolBackground(View view){
        view.setBackgroundResource(R.drawable.btn_adjust_toolbar);
        // restore the padding after changing the background
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Only values with a case in the seek bar listener change the filter; any other value leaves
     * the bar with no effect.
     */
    private enum Adjustment {
        NONE,
        CONTRAST,
        BRIGHTNESS,
        SATURATION,
        EXPOSURE,
        HIGHLIGHTS,
        WARMTH,
        VIGNETTE,
        GAMMA,
        SHARPEN,
        NEWEST
    }

    /**
     * Uses two slopes that meet at 1.0 when progress is 50: e.g. 25 gives 0.6 + 0.8 * 0.25 = 0.8,
     * while 75 gives 0.1 + 1.8 * 0.75 = 1.45, so the upper half of the bar changes contrast more
     * steeply.
     */
    protected float toContrast(int progress) {
        if (progress < 50) {
            return interpolate(progress, 0.6f, 1.4f);
        }
        else {
            return interpolate(progress, 0.1f, 1.9f);
        }
    }

    /**
     * Maps 0..100 to -0.4..0.4, e.g. 25 gives -0.4 + 0.8 * 25 / 100 = -0.2.
     */
    protected float toBrightness(int progress) {
        return interpolate(progress, -0.4f, 0.4f);
    }

    protected float toSaturation(int progress) {
        return interpolate(progress, 0.0f, 2.0f);
    }

    protected float toExposure(int progress) {
        return interpolate(progress, -1.0f, 1.0f);
    }

    /**
     * Maps 0..100 to 4000..6000, e.g. 50 gives 5000.
     */
    protected float toWarmth(int progress) {
        return interpolate(progress, 4000f, 6000f);
    }

    /**
     * Maps 0..100 to 0.1..0.7, which is passed to setVignetteStart.
     */
    protected float toVignette(int progress) {
        return interpolate(progress, 0.1f, 0.7f);
    }

    protected float toGamma(int progress) {
        return interpolate(progress, 0.3f, 1.7f);
    }

    /**
     * Maps progress linearly onto min..max, where 0 gives min and 100 gives max; progress outside
     * 0..100 gives values past the range, and the float division keeps fractions.
     */
    protected float interpolate(int progress, float min, float max) {
        // given progress 0..100, and min and max values from the progressbar
        return min + (max - min) * progress / 100.0f;
    }

    // Sets the progress on the strength bar
    private void setStrengthProgress(int p) {
        if (strengthBar != null) {
            strengthBar.setProgress(p);
        }
    }

    /**
     * Each tool button follows the same steps: scroll it into view, highlight it if the tool
     * changed, set currentAdjustment, then move the bar to that tool's stored value.
     */
    private void bindListeners() {
        contrastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    BaseApp.scrollToView(contrastButton, toolScrollView, true);

                    if (currentAdjustment != Adjustment.CONTRAST) {
                        highlightTool(contrastButton);
                    }
                    // currentAdjustment is assigned before the bar moves, so a change the listener
                    // receives is written to this tool's field, not the old tool's.
                    currentAdjustment = Adjustment.CONTRAST;
                    setStrengthProgress(contrastValue);
                }
            }
        });

        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    BaseApp.scrollToView(brightnessButton, toolScrollView, true);

                    if (currentAdjustment != Adjustment.BRIGHTNESS) {
                        highlightTool(brightnessButton);
                    }
                    currentAdjustment = Adjustment.BRIGHTNESS;
                    setStrengthProgress(brightnessValue);
                }
            }
        });

        saturationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    BaseApp.scrollToView(saturationButton, toolScrollView, true);

                    if (currentAdjustment != Adjustment.SATURATION) {
                        highlightTool(saturationButton);
                    }
                    currentAdjustment = Adjustment.SATURATION;
                    setStrengthProgress(saturationValue);
                }
            }
        });

        exposureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    BaseApp.scrollToView(exposureButton, toolScrollView, true);

                    if (currentAdjustment != Adjustment.EXPOSURE) {
                        highlightTool(exposureButton);
                    }
                    currentAdjustment = Adjustment.EXPOSURE;
                    setStrengthProgress(exposureValue);
                }
            }
        });

        warmthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    BaseApp.scrollToView(warmthButton, toolScrollView, true);

                    if (currentAdjustment != Adjustment.WARMTH) {
                        highlightTool(warmthButton);
                    }
                    currentAdjustment = Adjustment.WARMTH;
                    setStrengthProgress(warmthValue);
                }
            }
        });

        vignetteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    BaseApp.scrollToView(vignetteButton, toolScrollView, true);

                    if (currentAdjustment != Adjustment.VIGNETTE) {
                        highlightTool(vignetteButton);
                    }
                    currentAdjustment = Adjustment.VIGNETTE;
                    setStrengthProgress(vignetteValue);
                }
            }
        });

        // Stores the raw position in the current tool's field, converts it to filter units,
        // applies it to the view's ColorAdjustFilter, then re-renders; moves from code and from
        // the user are handled the same way.
        strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Changes arriving while busy are dropped, so neither the stored value nor the
                // filter changes.
                if (!busy) {
                    switch (currentAdjustment){
                        case WARMTH:
                            warmthValue = progress;
                            float warmth = toWarmth(warmthValue);
                            ((ColorAdjustFilter) gpuImageView.getFilter()).setTemperature(warmth);
                            break;

                        case SATURATION:
                            saturationValue = progress;
                            float saturation = toSaturation(saturationValue);
                            ((ColorAdjustFilter) gpuImageView.getFilter()).setSaturation(saturation);
                            break;

                        case BRIGHTNESS:
                            brightnessValue = progress;
                            float brightness = toBrightness(brightnessValue);
                            ((ColorAdjustFilter) gpuImageView.getFilter()).setBrightness(brightness);
                            break;

                        case CONTRAST:
                            contrastValue = progress;
                            float contrast = toContrast(contrastValue);
                            ((ColorAdjustFilter) gpuImageView.getFilter()).setContrast(contrast);
                            break;

                        case VIGNETTE:
                            vignetteValue = progress;
                            float vignette = toVignette(vignetteValue);
                            ((ColorAdjustFilter)gpuImageView.getFilter()).setVignetteStart(vignette);
                            break;

                        case EXPOSURE:
                            exposureValue = progress;
                            float exposure = toExposure(exposureValue);
                            ((ColorAdjustFilter)gpuImageView.getFilter()).setExposure(exposure);
                            break;

                        case GAMMA:
                            gammaValue = progress;
                            float gamma = toGamma(gammaValue);
                            ((ColorAdjustFilter)gpuImageView.getFilter()).setGamma(gamma);
                            break;

                        default:
                            break;

                    }
                    // Re-renders after every accepted change, including a tool with no case, whose
                    // render just repeats the current image.
                    gpuImageView.requestRender();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
