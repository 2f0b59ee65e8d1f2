/*
 * Lets the user pick up to six photos from one album shown as a thumbnail grid, keeps the picks in
 * a horizontal strip, and passes them on. One photo goes to MainActivity as a "sourceUri" extra,
 * and two or more go to CollageActivity as a "uriList" of SelectedImages. The album is looked up
 * in the SessionCache album map under the "Album" intent extra, and the picks live in the
 * SessionCache selected-photo list, so that list is shared state outside this screen. Grid taps,
 * strip removals and the delete button all edit that one list, and each change ends in
 * updateSelectionUi, which refreshes the next button and the remaining count.
 */
package com.lannerel.instasizenocrop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.FolderInfo;
import app.media.MediaItem;
import app.picker.GridAdapter;
import app.picker.SelectedPhotoAdapter;

import app.ads.ScreenMetrics;
import app.ads.SessionCache;
import app.ads.ViewVisibilityUtil;

import com.lannerel.instasizenocrop.objects.SelectedImages;
import com.lannerel.instasizenocrop.utility.BaseApp;

import messages.LimitUtils;

import java.util.ArrayList;
import java.util.List;

public class PictureSelectActivity extends AppCompatActivity {

    private ImageButton nextButton;
    /**
     * Buffer of SelectedImages rebuilt on each multi-photo next tap; it is cleared first so
     * repeated taps do not append duplicates.
     */
    private ArrayList selectedUris;
    private TextView countText;
    private RecyclerView selectedList, gridRecycler;
    private SelectedPhotoAdapter selectedAdapter;
    /**
     * From the "Album" extra; used both as the toolbar title and as the key into the album map, so
     * a null leaves the grid empty and the default title.
     */
    private String albumName;
    /**
     * MediaItem picks; the cap of six is enforced in addSelectedItem and shown by
     * updateSelectionUi.
     */
    private List selectedItems;

    @Override
    public void finish() {
        super.finish();
        // Must come right after super.finish() so the transition applies to this exit; it pairs
        // with the one set in startActivity.
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window draws behind the system bars; the insets
        // listener below pads the views back out.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        BaseApp.initialize(this);

        setContentView(R.layout.activity_grid);

        Intent intent = getIntent();
        albumName = intent.getStringExtra("Album");

        selectedUris = new ArrayList();
        // Picks are added to and removed from the list that getSelectedPhotos returns, so anything already
        // in it counts toward the cap and the remaining count on entry.
        selectedItems = SessionCache.getInstance().getSelectedPhotos();
        // setupViews assigns nextButton and countText, which updateSelectionUi reads, so this
        // order is required; with two picks already in the shared list the counter shows 4 at
        // once.
        setupViews();
        updateSelectionUi();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final ConstraintLayout galleryBottomBar = (ConstraintLayout) findViewById(R.id.gallery_bottom_bar);
        final ConstraintLayout bottomToolbarContainer = (ConstraintLayout) findViewById(R.id.bottom_toolbar_container);

        Window window = getWindow();
        // From API 28 on, content may extend into short-edge cutouts and the bars are translucent,
        // which is why the insets listener below is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The toolbar, strip and grid get only left and right padding, and only the bottom bar
        // gets bottom padding so it clears the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                // Union of system bars and display cutout, so a cutout on the left edge in
                // landscape adds its width to inset.left.
                Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                toolbar.setPadding(inset.left, 0, inset.right, 0);
                galleryBottomBar.setPadding(0, 0, 0, inset.bottom);
                bottomToolbarContainer.setPadding(inset.left, 0, inset.right, 0);
                selectedList.setPadding(inset.left, 0, inset.right, 0);
                gridRecycler.setPadding(inset.left, 0, inset.right, 0);
                // Returned unconsumed so child views can still see the insets.
                return windowInsets;
            }
        });

        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            if (albumName != null) {
                actionbar.setTitle(albumName);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow behaves like back, which finishes and plays the exit transition set in
        // finish.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Called after super.startActivity so the transition applies to the launch just made; it
        // covers both the MainActivity and the CollageActivity launches.
        overridePendingTransition(R.anim.from_right_in, R.anim.from_left_out);
    }

    private void addSelectedItem(MediaItem item) {
        // With six picks already in the shared list, the tap only shows the limit message and
        // nothing is added.
        if(selectedItems.size() == 6) {
            LimitUtils.showLimitReached(this);
            return;
        }
        selectedItems.add(item);
        // The pick is appended, so the insert notice and the scroll both target index size-1; a
        // third pick lands at index 2.
        selectedAdapter.notifyItemInserted(selectedItems.size() - 1);
        selectedList.smoothScrollToPosition(selectedItems.size() - 1);
        updateSelectionUi();
    }

    private void setupViews() {
        nextButton = (ImageButton) findViewById(R.id.next_btn);
        countText = (TextView) findViewById(R.id.selected_pic_count);
        View progressBar = findViewById(R.id.progressBar);

        GridAdapter gridAdapter = new GridAdapter(getBaseContext());
        // onItemDeselected does nothing, so grid taps only add; picks are removed only through the
        // strip or the delete button.
        gridAdapter.setListener(new GridAdapter.GridListener() {

            @Override
            public void onItemDeselected(MediaItem item) {
            }

            @Override
            public void onItemSelected(MediaItem item) {
                addSelectedItem(item);
            }

        });

        // The same column count feeds the adapter's thumbnail sizing and the grid layout manager,
        // so the two agree.
        int columns = ScreenMetrics.fitColumnCount(4, 100);
        gridAdapter.setThumbSize(columns);

        gridRecycler = (RecyclerView) findViewById(R.id.recycle_picture_grid);
        gridRecycler.setLayoutManager(new GridLayoutManager(getBaseContext(), columns));
        gridRecycler.setAdapter(gridAdapter);

        // Items are set only when the album name is found in the cache; otherwise the grid stays
        // empty.
        FolderInfo folder = (FolderInfo) SessionCache.getInstance().getAlbumsByName().get(albumName);
        if (folder != null) {
            ViewVisibilityUtil.applyVisibility(progressBar, 0);
            gridAdapter.setItems(folder.getItems());
        }

        selectedAdapter = new SelectedPhotoAdapter(getBaseContext(), selectedItems);
        selectedAdapter.setListener(new SelectedPhotoAdapter.SelectedPhotoListener() {

            @Override
            public void onItemRemoved(int position) {
                // A position past the end clears the whole list; otherwise one row is removed and
                // notified. Either way a full refresh and counter update follow.
                if (position >= selectedItems.size()) {
                    selectedItems.clear();
                } else {
                    selectedItems.remove(position);
                    selectedAdapter.notifyItemRemoved(position);
                }

                selectedAdapter.notifyDataSetChanged();
                updateSelectionUi();
            }
        });

        selectedList = (RecyclerView) findViewById(R.id.recycler_selected_image_list);
        selectedList.setLayoutManager(new LinearLayoutManager(getBaseContext(), LinearLayoutManager.HORIZONTAL, false));
        selectedList.setAdapter(selectedAdapter);

        // Empties every pick, so the counter returns to 6 and the next button is disabled.
        findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItems.clear();
                updateSelectionUi();
                selectedAdapter.notifyDataSetChanged();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly one pick opens the single-photo editor; otherwise, since the button is
                // disabled at zero picks, two to six picks go to the collage.
                if (selectedItems.size() == 1) {
                    MediaItem item = (MediaItem) selectedItems.get(0);
                    Intent intent = new Intent(PictureSelectActivity.this, MainActivity.class);
                    intent.putExtra("sourceUri", item.getUri());
                    startActivity(intent);
                } else {
                    selectedUris.clear();
                    for (Object obj : selectedItems) {
                        MediaItem item = (MediaItem) obj;
                        // Each pick is wrapped with its Uri string for the parcelable list.
                        SelectedImages selectedImages = new SelectedImages(item.getUri().toString(), 0);
                        selectedUris.add(selectedImages);
                    }

                    Intent intent = new Intent(PictureSelectActivity.this, CollageActivity.class);
                    intent.putParcelableArrayListExtra("uriList", selectedUris);
                    startActivity(intent);
                }
            }
        });
    }

    private void updateSelectionUi() {
        int size = selectedItems.size();
        // Two picks enable the button and show 4; zero picks disable it and show 6.
        nextButton.setEnabled(size > 0);
        countText.setText(String.valueOf(6 - size));
    }
}
