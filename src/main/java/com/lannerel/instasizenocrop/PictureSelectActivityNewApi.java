/*
 * Builds a list of up to six images through the system photo picker and passes them on. items
 * holds PickerItems shown in a three-column grid, and whenever it holds fewer than six pictures a
 * trailing empty DefaultPickerItem renders as the add slot; every edit re-sends the whole list to
 * the adapter. items is taken from SessionCache, so picks made earlier reappear on entry. Tapping
 * the add slot launches the multi or single picker depending on the room left, and results return
 * through handleMultipleResult or handleSingleResult. The done action drops the add slot and
 * routes one picture to MainActivity or several to CollageActivity, trying to take persistable
 * read permission first.
 */
package com.lannerel.instasizenocrop;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.DefaultPickerItem;
import app.media.PickerItem;
import app.picker.SelectedPictureAdapter;

import app.ads.SessionCache;

import com.lannerel.instasizenocrop.objects.SelectedImages;

import messages.LimitUtils;

import java.util.ArrayList;
import java.util.List;

public class PictureSelectActivityNewApi extends AppCompatActivity {

    private SelectedPictureAdapter adapter;
    /**
     * Replaced in onCreate by the session cache list before any other use.
     */
    private List items = new ArrayList<PickerItem>(6);
    /**
     * Both launchers are registered in onCreate, as registerForActivityResult must run before the
     * activity is started.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMultipleLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickSingleLauncher;

    /**
     * Rebuilt on each done tap; cleared first so repeated taps do not stack entries.
     */
    private final ArrayList collageUris = new ArrayList();

    /**
     * An empty result, as from a cancelled picker, leaves the list untouched. Otherwise the add
     * slot is swapped out, the pictures are appended and a slot is restored if there is room: two
     * pictures plus a slot (3 entries) plus three new ones gives 2, then 5, then 6 entries with
     * the slot.
     */
    private void handleMultipleResult(List data) {
        if (data.isEmpty()) {
            return;
        }

        if (!items.isEmpty()) {
            //remove the last item that is the add button
            items.remove(items.size() - 1);
        }

        for (Object datum : data) {
            Uri value = (Uri) datum;
            DefaultPickerItem pickerItem = new DefaultPickerItem(value);
            items.add(pickerItem);
        }

        // Once six pictures are held, no slot is added, so no further adding is offered.
        if (items.size() < 6) {
            //add item with empty uri here so it renders like add button
            DefaultPickerItem pickerItem = new DefaultPickerItem();
            items.add(pickerItem);
        }

        adapter.setItems(items);
    }

    /**
     * A null result means the picker was cancelled. The single picker opens only when one spot is
     * left, so five pictures plus a slot become six pictures with no slot.
     */
    private void handleSingleResult(Uri result) {
        if (result == null) {
            return;
        }

        //just change the last item to a new uri item
        items.remove(items.size() - 1);
        DefaultPickerItem pickerItem = new DefaultPickerItem(result);
        items.add(pickerItem);
        adapter.setItems(items);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_picture_new_api);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Only the toolbar is padded here; the grid is left unpadded.
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                toolbar.setPadding(inset.left, 0, inset.right, 0);
                return windowInsets;
            }
        });

        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(getResources().getString(R.string.collage_select_pictures));
        }

        //get the items picked so far
        items = SessionCache.getInstance().getPickerItems();

        //add empty slot so it renders like add button
        if (!items.isEmpty()) {
            // A slot is added only below six and only if the last entry is not already one, so
            // coming back to this screen does not stack slots.
            int size = items.size();
            PickerItem lastItem = (PickerItem) items.get(size - 1);
            if (size < 6 && lastItem.getType() != PickerItem.ItemType.ADD_BUTTON) {
                DefaultPickerItem pickerItem = new DefaultPickerItem();
                items.add(pickerItem);
            }
        }

        adapter = new SelectedPictureAdapter(this);
        // Matches the three columns of the grid layout manager set below.
        adapter.setThumbSize(3);
        adapter.setItems(items);
        adapter.setListener(new SelectedPictureAdapter.SelectedPictureListener() {
            @Override
            public void onDeleteItem(int i) {
                // If the last entry is a picture, the list was full with no slot, so freeing one
                // place appends a slot; six pictures minus one become five pictures plus a slot.
                // If the last entry is already the slot, it stays last after the removal.
                int size = items.size();
                PickerItem lastItem = (PickerItem) items.get(size - 1);
                boolean needsAdd = lastItem.getType() == PickerItem.ItemType.PICTURE;

                //delete the entry
                items.remove(i);

                if (needsAdd) {
                    //add the empty item to render like the add button
                    DefaultPickerItem pickerItem = new DefaultPickerItem();
                    items.add(pickerItem);
                }
                adapter.setItems(items);
            }

            @Override
            public void onAddPicture() {
                // Takes the last entry to be the slot: three pictures plus the slot is 4 entries,
                // giving remaining 3, so the multi picker is capped at 3.
                int remaining = 6 - (items.size() - 1);
                if (remaining > 1) {
                    pickMultipleLauncher.launch(new PickVisualMediaRequest.Builder().setMaxItems(remaining).setMediaType(PickVisualMedia.ImageOnly.INSTANCE).build());
                } else if (remaining == 1) {
                    pickSingleLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(PickVisualMedia.ImageOnly.INSTANCE).build());
                } else {
                    LimitUtils.showLimitReached(PictureSelectActivityNewApi.this);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.selected_picture_listview);
        recyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 3));
        recyclerView.setAdapter(adapter);

        // The contract caps any multi pick at six; each request narrows that further with
        // setMaxItems.
        pickMultipleLauncher = registerForActivityResult(new PickMultipleVisualMedia(6), result -> handleMultipleResult((List) result));

        pickSingleLauncher = registerForActivityResult(new PickVisualMedia(), result -> handleSingleResult((Uri) result));

        // This runs after the launchers are registered. With no items picked yet, it seeds the add
        // slot and opens the picker straight away.
        if (items.isEmpty()) {
            //if there is no item just append an empty entry representing the add button
            DefaultPickerItem pickerItem = new DefaultPickerItem();
            items.add(pickerItem);
            adapter.setItems(items);
            Log.d("TEST", "Launch multi pic picker!");
            // With nothing held, all six places are free.
            pickMultipleLauncher.launch(new PickVisualMediaRequest.Builder().setMaxItems(6).setMediaType(PickVisualMedia.ImageOnly.INSTANCE).build());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the done action handled below.
        getMenuInflater().inflate(R.menu.collage_picture_select_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            //leave out the last item, it is the add button
            int size = items.size();
            // The add slot is left out of a copy before counting, so only real pictures decide
            // between single and collage mode; items keeps it for adding more after coming back.
            // With zero pictures nothing is launched.
            List pictures = new ArrayList(items);
            // Guards the empty list before reading its last entry.
            if (size > 0) {
                PickerItem lastItem = (PickerItem) items.get(size - 1);
                if (lastItem.getType() == PickerItem.ItemType.ADD_BUTTON) {
                    pictures.remove(size - 1);
                }
            }

            ContentResolver resolver = getContentResolver();
            // One picture plus the slot leaves a copy of one, which takes the single-image path.
            if (pictures.size() == 1) {
                //single mode request
                //go to Main
                PickerItem oneItem = (PickerItem) pictures.get(0);
                try {
                    // A persisted read grant keeps the Uri readable past this session; if it
                    // cannot be taken, navigation still goes ahead.
                    resolver.takePersistableUriPermission(oneItem.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    //permission could not be persisted, ignore
                }
                Intent intent = new Intent(PictureSelectActivityNewApi.this, MainActivity.class);
                intent.putExtra("sourceUri", oneItem.getUri());
                startActivity(intent);
            } else if (pictures.size() > 1) {
                //collage mode requests
                //go to Collage
                collageUris.clear();
                for (Object obj : pictures) {
                    PickerItem picture = (PickerItem) obj;
                    try {
                        resolver.takePersistableUriPermission(picture.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException e) {
                        //permission could not be persisted, ignore
                    }
                    // Each picture is wrapped with its Uri string for the parcelable list.
                    SelectedImages selectedImages = new SelectedImages(picture.getUri().toString(), 0);
                    collageUris.add(selectedImages);
                }

                Intent intent = new Intent(PictureSelectActivityNewApi.this, CollageActivity.class);
                intent.putParcelableArrayListExtra("uriList", collageUris);
                startActivity(intent);
            }
            // Reports the item as handled even when no picture was chosen and nothing was
            // launched.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
