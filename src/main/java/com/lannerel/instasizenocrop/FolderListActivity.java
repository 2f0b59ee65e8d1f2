/*
 * Shows a list of albums loaded by FolderListTask in a vertical RecyclerView and opens
 * PictureSelectActivity for the album the user taps. onCreate sets up inset padding, shows a
 * progress view, wires AlbumAdapter's click listener and only then asks PermissionHelper for the
 * required permissions. A grant runs the load task, whose listener fills the adapter and hides the
 * progress view. A denial hides the progress view and shows an error toast. The system's
 * permission results reach the helper through onRequestPermissionsResult.
 */
package com.lannerel.instasizenocrop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.PermissionHelper;
import app.ads.ViewVisibilityUtil;

import app.collage.FolderListTask;

import app.media.FolderInfo;

import app.picker.AlbumAdapter;

import com.lannerel.instasizenocrop.utility.BaseApp;

import java.util.ArrayList;
import java.util.List;

public class FolderListActivity extends AppCompatActivity {

    private RecyclerView albumList;
    private AlbumAdapter albumAdapter;
    private PermissionHelper permissionRequester;
    /**
     * Holds the last list delivered by the load task; the adapter receives the same list.
     */
    private List albums = new ArrayList();
    private FolderListTask loadTask = null;
    private View progressBar;

    /**
     * Closing this screen plays the slide-back transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(
                R.anim.from_left_in,
                R.anim.from_right_out);
    }

    /**
     * Builds a helper for the permissions PermissionHelper reports as required, with its own
     * request code, and asks for them. onRationale is empty, so no explanation is shown at that
     * step.
     */
    private void requestStoragePermission() {
        permissionRequester =
                new PermissionHelper(this, PermissionHelper.getRequiredPermissions(), 888);
        permissionRequester.requestPermissions(
                new PermissionHelper.Callback() {
                    @Override
                    public void onRationale(final String[] deniedPermissions) {

                    }

                    @Override
                    public void onGranted() {
                        loadAlbums();
                    }

                    // Either kind of denial leaves the list empty, hides the progress view and
                    // shows a long error toast.
                    @Override
                    public void onDenied() {
                        ViewVisibilityUtil.applyVisibility(progressBar, 0);
                        Toast
                                .makeText(FolderListActivity.this, R.string.folder_list_error, Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onPermanentlyDenied() {
                        ViewVisibilityUtil.applyVisibility(progressBar, 0);
                        Toast
                                .makeText(FolderListActivity.this, R.string.folder_list_error, Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    /**
     * Cancels any earlier load before starting a new one, so two loads never run side by side from
     * this activity.
     */
    private void loadAlbums() {
        if (loadTask != null)
            loadTask.cancel(true);
        FolderListTask.AlbumListener albumListener = new FolderListTask.AlbumListener() {
            @Override
            public void onAlbumsLoaded(List albums) {
                FolderListActivity.this.albums = albums;
                albumAdapter.setAlbums(albums);
                ViewVisibilityUtil.applyVisibility(progressBar, 0);
            }
        };
        loadTask = new FolderListTask(this, albumListener);
        loadTask.execute();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        BaseApp.initialize(this);
        setContentView(R.layout.activity_folder_list);
        albumList = findViewById(R.id.recycle_gallery_album_list);
        albumList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        Toolbar toolbar = findViewById(R.id.toolbar);
        final Window window = getWindow();
        // On API 28 and up, the window extends into short-edge cutouts and uses translucent status
        // and navigation bars; the insets listener pads the content clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Gives the toolbar side padding and the album list side and bottom padding from the
        // system-bar and cutout insets, which are passed on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(
                window.getDecorView(),
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets) {
                        final Insets systemInsets =
                                insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                        toolbar.setPadding(systemInsets.left, 0, systemInsets.right, 0);
                        albumList.setPadding(systemInsets.left, 0, systemInsets.right, systemInsets.bottom);
                        return insets;
                    }
                });
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        progressBar = findViewById(R.id.progressBar);
        // The progress view stays visible until the albums load or permission is denied.
        ViewVisibilityUtil.applyVisibility(progressBar, 1);

        albumAdapter = new AlbumAdapter(this);

        AlbumAdapter.AlbumListener albumListener = new AlbumAdapter.AlbumListener() {
            @Override
            public void onAlbumClicked(FolderInfo folder) {
                Intent intent = new Intent(FolderListActivity.this, PictureSelectActivity.class);
                // The folder name travels under the "Album" key.
                intent.putExtra("Album", folder.getFolderName());
                startActivity(intent);
            }
        };
        albumAdapter.setListener(albumListener);

        albumList.setAdapter(albumAdapter);

        // Permission is requested last, after the adapter and the progress view exist, because the
        // callbacks use both.
        requestStoragePermission();
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Up navigates to the parent activity declared for this one instead of simply finishing.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards results to the helper, which chooses between the granted and denied callbacks; if
     * no helper exists yet, the results are only passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionRequester != null) {
            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Opening the picture list plays the forward slide transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(
                R.anim.from_right_in,
                R.anim.from_left_out);
    }

}
