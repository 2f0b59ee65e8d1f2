/*
 * Shows a picture from a URI in a GPU-rendered view, lets the user pick one filter from two
 * category panels, tune its strength with a seek bar, and save the result. onCreate reads the
 * picture URI from the intent or saved state and starts LoadBitmapTask, whose listener rotates the
 * bitmap by its EXIF orientation and hands it to gpuImageView. Tapping a filter button loads that
 * filter's bitmap from assets into either filter or patternFilter, and the seek bar then drives
 * the intensity of whichever one patternSelected points to. The done action queues that filter in
 * appliedFilters and runs FilterSaveTask, whose listener returns the saved URI and the grown
 * filter list to the caller. The loading flag, set by showProgress and hideProgress, blocks
 * category, back and done actions while a task runs.
 */
package com.lannerel.instasizenocrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ads.AdManager;
import app.ads.DisplayUtils;
import app.ads.ExifHelper;
import app.ads.GpuFilterUtil;
import app.ads.ViewVisibilityUtil;
import app.anim.AnimationUtil;
import app.collage.LoadBitmapTask;
import app.exif.ExifData;
import app.filters.ImageFilter;
import app.filters.PatternFilter;
import app.image.BitmapUtil;
import app.options.SaveOptions;
import app.save.FilterSaveTask;
import app.util.AppUtils;

import com.lannerel.instasizenocrop.filters.GPUImageView;
import com.lannerel.instasizenocrop.objects.SelectedFilters;
import com.lannerel.instasizenocrop.utility.BaseApp;
import com.lannerel.instasizenocrop.view.CategoryButton;
import com.lannerel.instasizenocrop.view.FilterScrollView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ActivityFilters extends AppCompatActivity {

    /**
     * Tracks which category panel is open; NONE means the category list is showing, and
     * onBackPressed and onClickFilter switch on it.
     */
    private enum FilterCategory {
        NONE, CAT1, CAT2
    }

    private AdManager adController;
    private FilterCategory category = FilterCategory.NONE;
    private FilterScrollView category1Scroll, category2Scroll;
    private Uri picUri = null;
    private View progressBar = null;
    /**
     * Holds the result of the last showProgress or hideProgress call; while true, the category
     * buttons, back and the done action are ignored.
     */
    private boolean loading = false;
    private LoadBitmapTask loadTask = null;

    private FilterSaveTask saveTask = null;
    private GPUImageView gpuImageView;
    private LinearLayout adsLayout;
    private String filterName = "None";
    /**
     * True when the last loaded filter source is the pattern asset; it decides which of filter and
     * patternFilter the seek bar, the done action and the result list use.
     */
    private boolean patternSelected = false;
    /**
     * Filters handed to FilterSaveTask; the done action appends the active filter each time it
     * starts a save.
     */
    private List appliedFilters;
    private RelativeLayout categoryList, categoryPanel;
    /**
     * Filter records from the caller or from saved state; a successful save adds one
     * SelectedFilters entry and returns the list.
     */
    private ArrayList filterList;
    private SeekBar strengthSeekBar;
    private TextView intensityText;

    private PatternFilter patternFilter;
    private ImageFilter filter;
    /**
     * Carries the picture's EXIF data, set once the bitmap loads, into the save task.
     */
    private SaveOptions saveOptions = new SaveOptions();

    /**
     * Closes the open category: the panel slides out over 400 ms and turns invisible when the
     * slide ends, while the category list fades back in. category is reset to NONE at once, so
     * back presses and filter clicks act on the list right away.
     */
    private void hideCategory(final View category) {
        this.category = FilterCategory.NONE;
        Animation panelOut = AnimationUtil.slideOut(400, 0.0f, 1.0f);
        panelOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                category.setVisibility(View.INVISIBLE);
                categoryPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        categoryPanel.startAnimation(panelOut);
        Animation listIn = AnimationUtil.fadeIn(400);
        listIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                categoryList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        categoryList.startAnimation(listIn);
    }

    /**
     * Closes a stream opened in loadFilterSource; a close failure only logs a warning instead of
     * throwing out of the finally block.
     */
    private static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (final IOException ioe) {
            Log.w("ActivityFilters", "fail to close", ioe);
        }
    }

    /**
     * filter and patternFilter start null and are created here only when loadFilterSource finds
     * either missing.
     */
    private void initFilters() {
        filter = new ImageFilter();
        patternFilter = new PatternFilter();
    }

    private void closeActivity() {
        this.finish();
    }

    /**
     * Starts an asynchronous bitmap load capped at the size DisplayUtils derives for this display
     * and shows the progress view; the listener below receives the outcome.
     */
    private void loadImage(final Uri imagePath) {
        LoadBitmapTask.BitmapListener bitmapListener = new LoadBitmapTask.BitmapListener() {
            @Override
            public void onBitmapLoaded(AsyncTask task, Bitmap source, int[] colorStats) {
                // EXIF is read from picUri rather than the imagePath argument; every call in this
                // class passes picUri, so both name the same picture.
                final ExifData exif = ExifHelper.readExifData(getApplicationContext(), picUri);
                saveOptions.setExif(exif);

                final Integer exifOrientation = exif.getTagValue(ExifData.TAG_ORIENTATION);
                // A missing orientation tag counts as 0 degrees; otherwise ExifData converts the
                // tag to degrees, and any non-zero value rotates the bitmap before it is shown.
                final int orientation = exifOrientation != null ? ExifData.orientationToDegrees(exifOrientation.shortValue()) : 0;
                if (orientation != 0) {
                    final Bitmap rotatedBitmap = BitmapUtil.rotateBitmap(source, orientation);
                    if (rotatedBitmap != null) {
                        gpuImageView.setImage(rotatedBitmap);
                        hideProgress();
                        gpuImageView.setVisibility(View.VISIBLE);
                    } else {
                        hideProgress();
                        AppUtils.showLoadError(ActivityFilters.this);
                        closeActivity();
                    }
                } else {
                    gpuImageView.setImage(source);
                    gpuImageView.setVisibility(View.VISIBLE);
                    hideProgress();
                    loadTask = null;
                }
            }

            @Override
            public void onLoadFailed(AsyncTask task) {
                hideProgress();
                AppUtils.showLoadError(ActivityFilters.this);
                closeActivity();
            }
        };

        final int maxSize = DisplayUtils.getMaxImageSize(this);
        loadTask = new LoadBitmapTask(this, imagePath, maxSize, false, bitmapListener);
        loadTask.execute();

        showProgress();
    }

    /**
     * Hides the progress view; the returned flag becomes loading, which re-enables the guarded
     * actions.
     */
    private void hideProgress() {
        loading = ViewVisibilityUtil.applyVisibility(progressBar, 0);
    }

    /**
     * Every exit, including closeActivity, plays the slide-back transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(
                R.anim.from_left_in,
                R.anim.from_right_out);
    }

    /**
     * Opens a category: the chosen scroll view becomes visible at once, the category list fades
     * out over 400 ms and the panel slides in. The click handlers set category after this returns.
     */
    private void showCategory(final View category) {
        category.setVisibility(View.VISIBLE);
        Animation listOut = AnimationUtil.fadeOut(400);
        listOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                categoryList.setVisibility(View.INVISIBLE);
            }
        });
        categoryList.setAnimation(listOut);
        Animation panelIn = AnimationUtil.slideIn(400, 1.0f, 0.0f);
        panelIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                categoryPanel.setVisibility(View.VISIBLE);
            }
        });
        categoryPanel.startAnimation(panelIn);

    }

    /**
     * Moves the seek bar and its label together; the seek bar's change listener then rescales the
     * active filter, and its null checks skip that step before any filter exists.
     */
    private void setIntensityProgress(int percent) {
        if (strengthSeekBar != null) strengthSeekBar.setProgress(percent);
        intensityText.setText(percent + "%");
    }

    /**
     * Loads the bitmap behind a filter button from assets and makes it the active filter. A name
     * equal to "69.jpg" in any case is read raw from patterns/ and applied as the pattern filter
     * at 50%. Any other name is read from files/, passed through BaseApp.decrypt and applied as
     * the image filter at 100%. If the asset cannot be opened or decoded, the previous filter
     * stays rendered, while filterName and patternSelected already hold the new selection.
     */
    private void loadFilterSource(final String fileName) {
        if (patternFilter == null || filter == null) {
            initFilters();
        }
        filterName = fileName;
        patternSelected = fileName.equalsIgnoreCase("69.jpg");
        InputStream inputStream = null;
        try {

            // the pattern asset is read as is, filter assets are decoded first
            byte[] bitmapBuffer;
            if (patternSelected) {
                inputStream = getAssets().open("patterns/" + fileName);
                bitmapBuffer = BaseApp.readStream(inputStream);
            } else {
                inputStream = getAssets().open("files/" + fileName);
                bitmapBuffer = BaseApp.decrypt(BaseApp.readStream(inputStream));
            }

            if (bitmapBuffer != null) {
                final Bitmap sourceBitmap = BitmapFactory.decodeByteArray(bitmapBuffer, 0, bitmapBuffer.length);
                if (sourceBitmap != null) {
                    if (patternSelected) {
                        patternFilter.setBitmap(sourceBitmap);
                        applyPatternFilter(patternFilter);
                    } else {
                        filter.setBitmap(sourceBitmap);
                        applyIntensityFilter(filter);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
    }

    private void bindListeners() {
        View button1 = findViewById(R.id.btn_filter_cat1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!loading) {
                    showCategory(category1Scroll);
                    category = FilterCategory.CAT1;
                }
            }
        });
        View button2 = findViewById(R.id.btn_filter_cat2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!loading) {
                    showCategory(category2Scroll);
                    category = FilterCategory.CAT2;
                }
            }
        });
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (patternSelected) {
                    if (patternFilter != null && gpuImageView != null) {
                        intensityText.setText(progress + "%");
                        patternFilter.setIntensity(scaleProgress(progress, 0.0f, 1.0f));
                        gpuImageView.requestRender();
                    }
                } else {
                    if (filter != null && gpuImageView != null) {
                        intensityText.setText(progress + "%");
                        filter.setIntensity(scaleProgress(progress, 0.0f, 1.0f));
                        gpuImageView.requestRender();
                    }
                }
            }
        });

    }

    /**
     * Shows the progress view; the flag it returns is stored in loading and blocks the guarded
     * actions until hideProgress runs.
     */
    private void showProgress() {
        loading = ViewVisibilityUtil.applyVisibility(progressBar, 1);
    }

    /**
     * Installs an image filter at full strength and sets the seek bar to 100; a null argument only
     * re-renders the current filter.
     */
    private void applyIntensityFilter(final ImageFilter filter) {
        if (filter != null) {
            this.filter = filter;
            filter.setIntensity(1.0f);
            gpuImageView.setFilter(this.filter);
            setIntensityProgress(100);
        } else {
            gpuImageView.requestRender();
        }
    }

    /**
     * Installs the pattern filter at half strength, matching the seek bar position of 50.
     */
    private void applyPatternFilter(final PatternFilter filter) {
        if (filter != null) {
            patternFilter = filter;
            filter.setIntensity(0.5f);
            gpuImageView.setFilter(patternFilter);
            setIntensityProgress(50);
        } else {
            gpuImageView.requestRender();
        }
    }

    /**
     * Takes the picture URI from the "output" extra; with no extras picUri stays null and onCreate
     * reports a load error.
     */
    protected void readIntentUri(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            picUri = bundle.getParcelable("output");
        }
    }

    /**
     * Maps a 0–100 progress linearly onto min..max in float arithmetic: with min 0 and max 1,
     * progress 75 gives 1.0 * 75 / 100 + 0 = 0.75.
     */
    protected float scaleProgress(int progress, float min, float max) {
        return (max - min) * progress / 100 + min;
    }

    /**
     * Back presses are swallowed while a task runs. With no panel open, back cancels any pending
     * load and leaves; otherwise it only closes the open panel.
     */
    @Override
    public void onBackPressed() {
        if (loading) return;
        switch (category) {
            case NONE:
                if (loadTask != null)
                    loadTask.cancel(true);
                super.onBackPressed();
                break;
            case CAT1:
                hideCategory(category1Scroll);
                break;
            case CAT2:
                hideCategory(category2Scroll);
                break;
        }
    }

    /**
     * Acts only while a category panel is open: marks the tapped view as selected in that panel's
     * scroll view, loads its filter source and sets the button's state. The view must be a
     * CategoryButton, or the cast throws.
     */
    public void onClickFilter(View view) {
        switch (category) {
            case CAT1:
                category1Scroll.selectFilter(view);
                CategoryButton button1 = (CategoryButton) view;
                loadFilterSource(button1.getFilterSource());
                button1.setState(true);
                break;
            case CAT2:
                category2Scroll.selectFilter(view);
                CategoryButton button2 = (CategoryButton) view;
                loadFilterSource(button2.getFilterSource());
                button2.setState(true);
                break;
            case NONE:
                break;
        }
    }

    /**
     * Enables an edge-to-edge layout with dark transparent system bars, binds the views, and
     * starts loading the picture from saved state or the launching intent. A missing URI shows an
     * error and finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.dark(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        BaseApp.initialize(this);
        // Preset so that any exit before a successful save reports cancellation with an empty
        // intent.
        setResult(RESULT_CANCELED, new Intent());
        setContentView(R.layout.activity_filters);

        Toolbar toolbar = findViewById(R.id.toolbar);
        final Window window = getWindow();
        // On API 28 and up, content may extend into short-edge display cutouts; the insets
        // listener below pads the controls around them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        strengthSeekBar = findViewById(R.id.fxStrenght);
        progressBar = findViewById(R.id.progressBar);
        categoryList = findViewById(R.id.categoryList);
        categoryPanel = findViewById(R.id.category);

        category1Scroll = findViewById(R.id.filter_category_1);
        category2Scroll = findViewById(R.id.filter_category_2);
        gpuImageView = findViewById(R.id.gpuimage);
        intensityText = findViewById(R.id.filterIntensity);

        appliedFilters = new LinkedList();
        // The progress view is shown before loading starts, so loading is set and the controls
        // stay locked until the bitmap arrives.
        showProgress();
        bindListeners();
        setIntensityProgress(100);

        // After recreation, picUri and filterList come from onSaveInstanceState and the picture is
        // reloaded; the chosen filter is not restored.
        if (savedInstanceState != null) {
            picUri = savedInstanceState.getParcelable("editPicUri");
            filterList = savedInstanceState.getParcelableArrayList("filterList");
            loadImage(picUri);
        } else {
            filterList = GpuFilterUtil.getFilterList(getIntent());
            this.readIntentUri(getIntent());
            if (picUri != null) {
                loadImage(picUri);
            } else {
                AppUtils.showLoadError(this);
                finish();
            }
        }
        adsLayout = findViewById(R.id.adsLayout);
        adController = AdManager.getInstance();
        adController.loadInterstitialAd(this);
        // Pads the toolbar at the sides and both bottom panels at the bottom by the system-bar and
        // cutout insets so the controls stay clear of them; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(
                window.getDecorView(),
                (v, insets) -> {
                    final Insets systemInsets =
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout());
                    toolbar.setPadding(systemInsets.left, 0, systemInsets.right, 0);
                    categoryList.setPadding(0, 0, 0, systemInsets.bottom);
                    categoryPanel.setPadding(0, 0, 0, systemInsets.bottom);
                    return insets;
                });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.filter_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (saveTask != null)
            saveTask.cancel(true);
        if (loadTask != null)
            loadTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // The Up arrow goes straight to the default back handling and bypasses the panel and
        // load-cancel logic in onBackPressed.
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (itemId == R.id.action_done) {

            if (loading)   // disable to accept another click event
                return false;

            // Both filters are null only when no filter was ever selected, so there is nothing to
            // save and the screen closes with the preset cancel result.
            if (patternFilter == null && filter == null) {
                closeActivity();
                return true;
            } else {
                // Only the active filter is queued, so a pattern filter and an image filter loaded
                // one after the other are never saved together.
                if (patternSelected)
                    appliedFilters.add(patternFilter);
                else appliedFilters.add(filter);
            }

            final FilterSaveTask.SaveListener saveHandler =
                    new FilterSaveTask.SaveListener() {
                        @Override
                        public void onSaved(final Uri resultUri) {
                            hideProgress();
                            if (resultUri == null) {
                                AppUtils.showSaveError(ActivityFilters.this);
                                closeActivity();
                                saveTask = null;
                            } else {
                                if (filterList == null)
                                    filterList = GpuFilterUtil.createFilterList();
                                if (patternSelected)
                                    filterList.add(new SelectedFilters(filterName, patternFilter.getIntensity()));
                                else
                                    filterList.add(new SelectedFilters(filterName, filter.getIntensity()));
                                Intent returnIntent = new Intent();
                                returnIntent.setData(resultUri);
                                returnIntent.putParcelableArrayListExtra("com.lannerel.instasizenocrop.FilterArray", filterList);
                                setResult(RESULT_OK, returnIntent);
                                closeActivity();
                                saveTask = null;
                            }
                        }
                    };
            // The save task gets the application context rather than the activity.
            Context appContext = this.getApplicationContext();

            saveTask = new FilterSaveTask(appContext, picUri, appliedFilters, saveOptions, saveHandler);
            saveTask.execute();
            // The progress view is shown after the save starts, so loading blocks repeated done
            // taps until onSaved runs.
            showProgress();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        adController.pauseBannerAd();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Banner loading is posted to adsLayout's message queue, so it runs after onResume has
        // returned.
        adsLayout.post(new Runnable() {
            @Override
            public void run() {
                adController.loadBanner(ActivityFilters.this, adsLayout);
            }
        });

    }

    /**
     * Saves only the picture URI and the filter list, the two values onCreate restores.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putParcelable("editPicUri", this.picUri);
        outState.putParcelableArrayList("filterList", this.filterList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opening another screen plays the forward slide, the mirror of the slide in finish; both
     * startActivityForResult overrides below do the same.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(
                R.anim.from_right_in,
                R.anim.from_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(
                R.anim.from_right_in,
                R.anim.from_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(
                R.anim.from_right_in,
                R.anim.from_left_out);
    }

}
