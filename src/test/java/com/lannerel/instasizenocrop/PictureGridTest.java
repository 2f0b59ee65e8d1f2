/*
 * Tests the album grid screen against a fake media store holding two albums. The album list task
 * runs first so the screen can find its photos. Grid cell i shows camera.get(i), as the picks
 * asserted below show. Each tap adds a selection, a counter shows the free slots out of six, and
 * the next button opens the editor for one selection or the collage for several, passing the Uris
 * in tap order.
 */
package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.collage.FolderListTask;

import com.lannerel.instasizenocrop.objects.SelectedImages;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PictureGridTest extends AppTestBase {
    /**
     * Uris in the order the loop adds them, which the assertions match to grid cells 0, 1 and 2.
     */
    private final List<Uri> camera = new ArrayList<>();
    private PictureSelectActivity activity;

    /** Two albums scanned as the album list does; the grid opens on "Camera", newest photo first. */
    @Before
    public void openCameraAlbum() throws Exception {
        // Background work runs inline on the calling thread, so the album scan finishes inside
        // execute(). Only the results it posts wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FakeMediaStore media = FakeMediaStore.install();
        File dcim = new File(app().getCacheDir(), "DCIM");
        media.addImage(new File(dcim, "Trips"), "Trips", 500, Color.CYAN);
        for (int i = 3; i >= 1; i--) {
            camera.add(media.addImage(new File(dcim, "Camera"), "Camera", i * 100, Color.rgb(80 * i, 0, 0)));
        }
        // The callback ignores the albums; only the scan itself is needed before the screen opens.
        new FolderListTask(app(), albums -> { }).execute();
        shadowOf(getMainLooper()).idle();

        Intent intent = new Intent(app(), PictureSelectActivity.class).putExtra("Album", "Camera");
        activity = Robolectric.buildActivity(PictureSelectActivity.class, intent).setup().get();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recycle_picture_grid);
    }

    private void pick(int cell) {
        // Tapping a cell selects its photo, and idling lets the selection reach the counter and
        // the strip.
        grid().getChildAt(cell).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String freeSlots() {
        return ((TextView) activity.findViewById(R.id.selected_pic_count)).getText().toString();
    }

    @Test
    public void showsTheAlbumAndOnePickOpensTheEditor() {
        // Only the three Camera images show; the Trips image belongs to the other album.
        assertEquals(3, grid().getChildCount());
        assertEquals("6", freeSlots());
        // With nothing selected the next button is disabled.
        assertFalse(activity.findViewById(R.id.next_btn).isEnabled());

        pick(1);
        assertEquals("5", freeSlots());
        // A tap that comes while the grid's data is being replaced picks nothing.
        grid().getAdapter().notifyDataSetChanged();
        pick(0);
        assertEquals("5", freeSlots());
        activity.findViewById(R.id.next_btn).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(camera.get(1), editor.getParcelableExtra("sourceUri"));
    }

    @Test
    public void picksStopAtSixAndSeveralOpenTheCollage() {
        // Taps cells 0, 1, 2, 0, 1, 2. A photo already chosen is picked again, so six taps use all
        // six slots.
        for (int i = 0; i < 6; i++) {
            pick(i % 3);
        }
        assertEquals("0", freeSlots());
        // A seventh tap is refused with a toast, and the counter stays at 0.
        pick(0);
        assertEquals(app().getString(R.string.picker_limit_reached), ShadowToast.getTextOfLatestToast());
        assertEquals("0", freeSlots());

        // The strip's delete takes one out; the delete button clears them all.
        RecyclerView strip = activity.findViewById(R.id.recycler_selected_image_list);
        // Removes one of the six selections, freeing one slot.
        strip.getChildAt(0).findViewById(R.id.item_delete).performClick();
        assertEquals("1", freeSlots());
        activity.findViewById(R.id.deleteBtn).performClick();
        assertEquals("6", freeSlots());
        assertFalse(activity.findViewById(R.id.next_btn).isEnabled());

        pick(2);
        pick(0);
        pick(1);
        assertTrue(activity.findViewById(R.id.next_btn).isEnabled());
        activity.findViewById(R.id.next_btn).performClick();
        Intent collage = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
        List<String> uris = new ArrayList<>();
        for (SelectedImages image : collage.<SelectedImages>getParcelableArrayListExtra("uriList")) {
            uris.add(image.getUriString());
        }
        // The collage receives the Uris in tap order (cells 2, 0, 1), not in grid order.
        assertEquals(Arrays.asList(camera.get(2).toString(), camera.get(0).toString(), camera.get(1).toString()), uris);
    }
}
