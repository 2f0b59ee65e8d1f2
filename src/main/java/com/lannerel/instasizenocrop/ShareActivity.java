/*
 * Shows a preview of an image with buttons that hand its Uri to ShareHelper for several share
 * targets, plus a banner ad. The Uri comes from the launching intent's data on first creation, or
 * from the "saveUri" state entry after recreation; either way loadThumbnail decodes it off the
 * main thread with LoadBitmapTask while a progress bar shows. The loading flag blocks share taps
 * until a bitmap arrives. The banner is loaded on resume and paused on pause, and a running load
 * task is cancelled on destroy.
 */
package com.lannerel.instasizenocrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.collage.LoadBitmapTask;

import app.ads.AdManager;
import app.ads.DisplayUtils;
import utils.ShareHelper;

import com.lannerel.instasizenocrop.utility.BaseApp;

import app.util.AppUtils;
import messages.ToastUtils;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

    private AdManager adManager;
    private LinearLayout adsLayout;
    private View progressBar;
    private ImageView thumbnail;
    private Uri sourceUri;

    /**
     * Set while a load runs and cleared on success, so onDestroy only cancels an unfinished task.
     */
    private LoadBitmapTask loadTask = null;

    /**
     * Starts true, so buttons are ignored before and during a load, and also when no Uri arrived
     * at all.
     */
    private boolean loading = true;
    /**
     * True only when the Uri came from intent data, so the saved-in-gallery toast shows on first
     * arrival but not after recreation from saved state.
     */
    private boolean fromIntent = false;

    private void handleIntentData() {
        Intent intent = getIntent();
        // Null data starts no load, so loading stays true and every share button stays inert.
        sourceUri = intent.getData();
        if (sourceUri != null) {
            fromIntent = true;
            loadThumbnail(sourceUri);
        }
    }

    private void loadThumbnail(Uri uri) {

        LoadBitmapTask.BitmapListener listener = new LoadBitmapTask.BitmapListener() {
            @Override
            public void onBitmapLoaded(AsyncTask task, Bitmap bitmap, int[] colorStats) {
                // Looked up here again if the field is not yet set.
                if (thumbnail == null) {
                    thumbnail = (ImageView) findViewById(R.id.pic_thumbnail);
                }

                progressBar.setVisibility(View.GONE);
                thumbnail.setImageBitmap(bitmap);

                // Clearing these lets share taps through and leaves nothing for onDestroy to
                // cancel.
                loadTask = null;
                loading = false;

                if (fromIntent) {
                    ToastUtils.showToast(ShareActivity.this, R.string.saved_in_gallery);
                }
            }
            @Override
            public void onLoadFailed(AsyncTask task) {
                // The spinner goes; the buttons stay off, as there is no image to share.
                progressBar.setVisibility(View.GONE);
                AppUtils.showLoadError(ShareActivity.this);
            }
        };
        // The preview is decoded at a size of 260 dp converted to pixels for this screen.
        int px = DisplayUtils.dpToPx(this, 260.0F);
        loadTask = new LoadBitmapTask(this, uri, px, true, listener);
        loadTask.execute();
        // Shown once the task has started; the listener hides it on success and on failure.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
    }

    @Override
    public void onClick(View v) {
        if (loading) {
            return;
        }

        // Dispatches on the clicked view's id; ids not listed do nothing.
        switch (v.getId()) {
            case R.id.btn_share_facebook:
                ShareHelper.shareToFacebook(this, sourceUri);
                break;

            case R.id.btn_share_instagram:
                ShareHelper.shareToInstagram(this, sourceUri);
                break;

            case R.id.btn_share_other:
                ShareHelper.shareToOther(this, sourceUri);
                break;

            case R.id.btn_share_tumblr:
                ShareHelper.shareToTumblr(this, sourceUri);
                break;

            case R.id.btn_share_twitter:
                ShareHelper.shareToTwitter(this, sourceUri);
                break;

            case R.id.btn_share_whatsapp:
                ShareHelper.shareToWhatsapp(this, sourceUri);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        BaseApp.initialize(this);

        setContentView(R.layout.activity_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
        }

        thumbnail = (ImageView) findViewById(R.id.pic_thumbnail);
        progressBar = findViewById(R.id.progress_bar);
        // Hidden until loadThumbnail starts a load.
        progressBar.setVisibility(View.GONE);

        adsLayout = (LinearLayout) findViewById(R.id.adsLayout);

        View shareInstagram = findViewById(R.id.btn_share_instagram);
        shareInstagram.setOnClickListener(this);

        View shareFacebook = findViewById(R.id.btn_share_facebook);
        shareFacebook.setOnClickListener(this);

        View shareTwitter = findViewById(R.id.btn_share_twitter);
        shareTwitter.setOnClickListener(this);

        View shareTumblr = findViewById(R.id.btn_share_tumblr);
        shareTumblr.setOnClickListener(this);

        View shareWhatsapp = findViewById(R.id.btn_share_whatsapp);
        shareWhatsapp.setOnClickListener(this);

        View shareOthers = findViewById(R.id.btn_share_other);
        shareOthers.setOnClickListener(this);

        // After recreation the Uri comes from saved state rather than the intent, and fromIntent
        // stays false, so no toast repeats.
        if (savedInstanceState != null) {
            //re attach source
            sourceUri = savedInstanceState.getParcelable("saveUri");

            if (sourceUri != null) {
                loadThumbnail(sourceUri);
            }
        } else {
            handleIntentData();
        }

        // Must be set here, since onPause and onResume use it.
        adManager = AdManager.getInstance();
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(),
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                        Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                        toolbar.setPadding(inset.left, 0, inset.right, 0);
                        return windowInsets;
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adManager.pauseBannerAd();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the thumbnail's queue so the banner load runs on a later pass of the main
        // thread, not inside onResume itself.
        thumbnail.post(
                new Runnable() {
                    @Override
                    public void run() {
                        adManager.loadBanner(ShareActivity.this, adsLayout);
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Same key that onCreate restores from; a null Uri is saved as null, so the restored
        // screen loads nothing.
        bundle.putParcelable("saveUri", sourceUri);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.from_right_in, R.anim.from_left_out);
    }
}
