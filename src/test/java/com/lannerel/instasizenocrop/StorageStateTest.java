package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import app.storage.StorageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public class StorageStateTest extends AppTestBase {
    private static final int BLOCKS_PER_MB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    private void freeMb(File dir, int mb) {
        ShadowStatFs.registerStats(dir, 100000, mb * BLOCKS_PER_MB, mb * BLOCKS_PER_MB);
    }

    @Test
    public void stateFollowsTheTwentyMegabyteThreshold() {
        StorageManager storage = StorageManager.getInstance();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File internal = app().getFilesDir();
        File external = app().getExternalFilesDirs(null)[0];

        freeMb(internal, 21);
        freeMb(external, 21);
        assertEquals(0, storage.getStorageState());

        freeMb(external, 20);
        assertEquals(1, storage.getStorageState());

        freeMb(external, 500);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(1, storage.getStorageState());

        freeMb(internal, 20);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(2, storage.getStorageState());
    }
}
