/*
 * Tests of storage behaviour. They cover the storage state code as free space and mount state
 * change, saving a bitmap when the EXIF writer fails partway, and where gallery copies go on
 * Android 9. Free space is faked per directory through ShadowStatFs and mount state through
 * ShadowEnvironment. Each check therefore depends only on the numbers registered just before it,
 * and values from earlier checks stay in force until they are overwritten.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import app.exif.ExifData;
import app.image.BitmapUtil;
import app.options.SaveOptions;
import app.storage.BaseStorage;
import app.storage.StorageManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageStateTest extends AppTestBase {
    /**
     * Blocks in one megabyte at the shadow's block size; with 4096-byte blocks that is 256, so 21
     * MB is 5376 blocks.
     */
    private static final int BLOCKS_PER_MB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    private void freeMb(File dir, int mb) {
        // 100000 total blocks; free and available are both set to mb megabytes, so whichever
        // figure the code reads gives the same size.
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
        // Both locations above 20 MB give state 0.
        assertEquals(0, storage.getStorageState());

        // 20 MB already counts as short: external storage alone being short gives 1.
        freeMb(external, 20);
        assertEquals(1, storage.getStorageState());

        freeMb(external, 500);
        // Unmounted external storage gives 1 even with 500 MB free, the same as too little space.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(1, storage.getStorageState());

        // Internal storage short while external is mounted with room gives 2.
        freeMb(internal, 20);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(2, storage.getStorageState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anExifWriteThatFailsHalfwayLeavesAPlainJpeg() throws Exception {
        SaveOptions options = new SaveOptions();
        // EXIF writer that puts 64 bytes into the stream and then fails, like a disk filling up
        // mid-write.
        options.setExif(new ExifData() {
            @Override
            public void write(Bitmap bitmap, int quality, OutputStream out) throws IOException {
                out.write(new byte[64]);
                throw new IOException("No space left on device");
            }
        });
        BaseStorage storage = StorageManager.getInstance().getInternalStorage();
        File file = storage.getOrCreateFile("temp", "exif.jpg");

        // saveBitmap still reports success and the file decodes as an image, so the 64 stray bytes
        // are not left as the file's content.
        assertTrue(storage.saveBitmap(file, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), options));
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
    }

    @Test
    public void galleryCopiesBeforeAndroid10KeepToOneFolder() throws Exception {
        FakeMediaStore.install();
        int sdk = Build.VERSION.SDK_INT;
        // 28 is Android 9, before Android 10's scoped storage; the real value is restored in
        // finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            File saved = new File(app().getFilesDir(), "saved.jpg");
            try (OutputStream out = new FileOutputStream(saved)) {
                out.write(new byte[16]);
            }
            BitmapUtil.saveImageToGallery(app(), saved, new SaveOptions(), StorageManager.getInstance());
            // Saved twice, so the check below also covers a repeated save.
            BitmapUtil.saveImageToGallery(app(), saved, new SaveOptions(), StorageManager.getInstance());

            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The copies go under Pictures/Square InPic, and no Square InstaPic folder is made.
            assertTrue(new File(pictures, "Square InPic").isDirectory());
            assertFalse(new File(pictures, "Square InstaPic").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
