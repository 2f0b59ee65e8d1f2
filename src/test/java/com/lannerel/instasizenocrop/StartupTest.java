/*
 * Tests of application startup. They check that the manifest's application is BaseApp and that its
 * initialize sets up storage, stores the display density and migrates the old preferences file.
 * They also check that none of this is repeated. legacy() opens the old SharedPreferences file
 * whose keys are copied into the default preferences; its pref_version reads 1 after startup.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.ads.PreferenceHelper;
import app.ads.PreferenceMigrator;
import app.storage.StorageManager;

import com.lannerel.instasizenocrop.utility.BaseApp;

import org.junit.Test;

import java.io.File;

public class StartupTest extends AppTestBase {

    private SharedPreferences legacy() {
        return app().getSharedPreferences("SquareInstaSize", Context.MODE_PRIVATE);
    }

    @Test
    public void applicationFromManifestRunsInitializeOnce() throws Exception {
        assertTrue(app() instanceof BaseApp);
        File temp = StorageManager.getInstance().getInternalStorage().getOrCreateFile("temp", "a.jpg");
        // Internal storage files live under the app's files directory, in the named subfolder.
        assertEquals(new File(app().getFilesDir(), "temp/a.jpg"), temp);
        // The density stored at startup is the display's own.
        assertEquals(app().getResources().getDisplayMetrics().densityDpi, PreferenceHelper.getDensityDpi(app()));
        assertEquals(1, legacy().getInt("pref_version", 0));

        // A second call must repeat nothing: StorageManager would throw, and the migration would
        // copy the legacy value again.
        legacy().edit().putInt("pref_version", 0).putBoolean("instapng", true).commit();
        BaseApp.initialize(app());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("insta_png", false));
    }

    @Test
    public void storedDensityIsNotOverwritten() throws Exception {
        clearProcessState();
        // Set before initialize runs again; reading back 480 shows that a stored density is kept
        // rather than replaced by the display's.
        PreferenceHelper.setDensityDpi(app(), 480);
        BaseApp.initialize(app());
        assertEquals(480, PreferenceHelper.getDensityDpi(app()));
    }

    @Test
    public void legacyKeysAreCopiedOnce() {
        legacy().edit().putInt("pref_version", 0).putBoolean("instapng", true)
                .putBoolean("exifinfo", false).commit();
        PreferenceMigrator.migratePreferences(app());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertTrue(prefs.getBoolean("insta_png", false));
        assertFalse(prefs.getBoolean("exif_info", true));
        // True, although the test set no legacy key for it and the read's default is false.
        assertTrue(prefs.getBoolean("automatic_bg", false));

        // Changing the legacy value after a migration does not reach the copy: the second
        // migratePreferences leaves insta_png true.
        legacy().edit().putBoolean("instapng", false).commit();
        PreferenceMigrator.migratePreferences(app());
        assertTrue(prefs.getBoolean("insta_png", false));
    }
}
