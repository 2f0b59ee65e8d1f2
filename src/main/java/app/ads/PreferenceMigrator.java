/*
 * Copies six boolean settings once from the named legacy preferences file into the default
 * preferences under new underscore keys. A "pref_version" int kept in the legacy file guards the
 * copy. A value missing from the legacy file is written with the default shown, so all six new
 * keys exist afterwards.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public abstract class PreferenceMigrator {
    public static void migratePreferences(Context context) {
        SharedPreferences legacyPrefs = context.getSharedPreferences("SquareInstaSize", Context.MODE_PRIVATE);
        // An absent version reads as 0 and means not yet migrated. It is set to 1 after copying,
        // so later calls do nothing. The two apply() calls are separate edits, so the values and
        // the marker are saved independently.
        if (legacyPrefs.getInt("pref_version", 0) == 0) {
            SharedPreferences newPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean exifInfo = legacyPrefs.getBoolean("exifinfo", true);
            boolean defaultGallery = legacyPrefs.getBoolean("defaultgallery", false);
            boolean instaPng = legacyPrefs.getBoolean("instapng", false);
            boolean exportFilter = legacyPrefs.getBoolean("exportfilter", true);
            boolean picResizing = legacyPrefs.getBoolean("picresizing", false);
            // "automatic_bg" keeps the same key name in both stores.
            boolean automaticBg = legacyPrefs.getBoolean("automatic_bg", true);

            newPrefs.edit()
                    .putBoolean("exif_info", exifInfo)
                    .putBoolean("default_gallery", defaultGallery)
                    .putBoolean("insta_png", instaPng)
                    .putBoolean("export_filter", exportFilter)
                    .putBoolean("pic_resizing", picResizing)
                    .putBoolean("automatic_bg", automaticBg)
                    .apply();

            legacyPrefs.edit().putInt("pref_version", 1).apply();
        }
    }
}
