/*
 * Robolectric tests of the album list: FolderListActivity with the read permission granted or
 * denied, and FolderListTask's ordering and counting, all over images added to FakeMediaStore. A
 * test may force SDK_INT to 32 to reach the permission path; the real value is captured when the
 * test instance is built and put back after every test, since the static field would otherwise
 * leak into later tests. AsyncTasks run inline.
 */
package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.collage.FolderListTask;
import app.media.FolderInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlbumListTest extends AppTestBase {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final int sdk = Build.VERSION.SDK_INT;
    private FakeMediaStore media;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh fake media store per test, so images from one test never show up in another.
        media = FakeMediaStore.install();
    }

    /** The album list is the picker of Android 12L and older, where reading photos needs a permission. */
    private void onAndroid12() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void grantedListsAllAndEachFolderAndATapOpensItsGrid() throws Exception {
        media.addImage(folder("Camera"), "Camera", 100, Color.RED);
        media.addImage(folder("Trips"), "Trips", 200, Color.GREEN);
        media.addImage(folder("Trips"), "Trips", 300, Color.BLUE);
        onAndroid12();
        // Granting before the activity starts means no permission request is made and loading
        // begins at once.
        shadowOf(app()).grantPermissions(READ);
        FolderListActivity activity = Robolectric.buildActivity(FolderListActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.recycle_gallery_album_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.text_album_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text_album_image_count)).getText());
        }
        // All photos counts every image, 3, ahead of the per-folder rows.
        assertEquals(Arrays.asList("All photos 3", "Camera 1", "Trips 2"), rows);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // A tap that comes while the list's data is being replaced opens nothing.
        list.getAdapter().notifyDataSetChanged();
        // Child 2 is the Trips row; this tap comes before the relayout and must start nothing.
        list.getChildAt(2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After idling the relayout is done, so the same tap now opens the grid.
        shadowOf(getMainLooper()).idle();
        list.getChildAt(2).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureSelectActivity.class.getName(), grid.getComponent().getClassName());
        // The grid is told which album to show by bucket name under the "Album" extra.
        assertEquals("Trips", grid.getStringExtra("Album"));
    }

    @Test
    public void deniedShowsTheErrorAndNoAlbums() throws Exception {
        media.addImage(folder("Camera"), "Camera", 100, Color.RED);
        onAndroid12();
        FolderListActivity activity = Robolectric.buildActivity(FolderListActivity.class).setup().get();
        // Without a grant the activity asks for the read permission on start.
        assertEquals(READ, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered directly instead of through a dialog.
        activity.onRequestPermissionsResult(888, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertEquals(app().getString(R.string.folder_list_error), ShadowToast.getTextOfLatestToast());
        RecyclerView list = activity.findViewById(R.id.recycle_gallery_album_list);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    private File folder(String name) {
        // Folders sit under the cache directory, so a name starting with a dot gives a hidden
        // folder path.
        return new File(app().getCacheDir(), "DCIM/" + name);
    }

    @Test
    public void albumsComeAllThenCameraThenByNewestPhotoWithNamelessAndHiddenRowsHandled() throws Exception {
        media.addImage(folder("Camera"), "Camera", 100, Color.RED);
        media.addImage(folder("Beach"), "Beach", 200, Color.GREEN);
        // No bucket name: an album of its own, and the albums after it must still be listed.
        media.addImage(folder("loose"), null, 300, Color.BLUE);
        media.addImage(folder("Trips"), "Trips", 400, Color.YELLOW);
        media.addImage(folder("Trips"), "Trips", 50, Color.CYAN);
        // Under a hidden folder: left out.
        media.addImage(folder(".thumbnails"), "Trips", 500, Color.BLACK);

        List<FolderInfo> loaded = new ArrayList<>();
        // The callback gathers the albums into the list; the task runs inline and idling delivers
        // its result.
        new FolderListTask(app(), loaded::addAll).execute();
        shadowOf(getMainLooper()).idle();

        List<String> names = new ArrayList<>();
        List<String> counts = new ArrayList<>();
        for (FolderInfo album : loaded) {
            names.add(album.getFolderName());
            counts.add(album.getItemCountText());
        }
        // Camera comes right after All photos and the rest go newest first: Trips (400) before the
        // nameless album (300) before Beach (200). The nameless album keeps a null name.
        assertEquals(Arrays.asList("All photos", "Camera", "Trips", null, "Beach"), names);
        // All photos counts 5 of the 6 images, and Trips 2, because the image under the hidden
        // folder is left out.
        assertEquals(Arrays.asList("5", "1", "2", "1", "1"), counts);
    }
}
