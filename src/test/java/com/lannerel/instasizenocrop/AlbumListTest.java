package com.lannerel.instasizenocrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import app.collage.FolderListTask;
import app.media.FolderInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlbumListTest extends AppTestBase {
    private FakeMediaStore media;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        media = FakeMediaStore.install();
    }

    private File folder(String name) {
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
        new FolderListTask(app(), loaded::addAll).execute();
        shadowOf(getMainLooper()).idle();

        List<String> names = new ArrayList<>();
        List<String> counts = new ArrayList<>();
        for (FolderInfo album : loaded) {
            names.add(album.getFolderName());
            counts.add(album.getItemCountText());
        }
        assertEquals(Arrays.asList("All photos", "Camera", "Trips", null, "Beach"), names);
        assertEquals(Arrays.asList("5", "1", "2", "1", "1"), counts);
    }
}
