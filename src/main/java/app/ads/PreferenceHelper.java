/*
 * Static accessors over two SharedPreferences stores held by one lazily created singleton: the
 * app's default preferences and a named private file. Accessors that take a Context create the
 * singleton on demand through ensureInstance. Context-free accessors go through getInstanceOrThrow
 * and throw UnsupportedOperationException until some context-taking call has run. Writes use
 * apply(), which updates memory at once and saves to disk asynchronously.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lannerel.instasizenocrop.utility.BaseApp;

public final class PreferenceHelper {
    /**
     * Read and created only inside synchronized static methods, so a single instance is built.
     */
    private static volatile PreferenceHelper instance;
    /**
     * Default preferences: read by the context-free is… methods and isAutomaticBgFor, and written
     * by setAutomaticBg.
     */
    private final SharedPreferences preferences;
    /**
     * The named file holds every int, long and string here, plus getBoolean/setBoolean values. A
     * key such as "automatic_bg" written through setBoolean would therefore not be seen by
     * isAutomaticBg.
     */
    private final SharedPreferences sharedPreferences;

    private PreferenceHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences = context.getSharedPreferences("SquareInstaSize", Context.MODE_PRIVATE);
    }

    public static int getQuality(Context context) {
        return getInt(context, "quality", 95);
    }

    public static void setCps(Context context, int value) {
        putIntPref(context, "cps", value);
    }

    public static int getGpuMax(Context context) {
        return getInt(context, "gpuMax", 0);
    }

    public static void setGpuMax(Context context, int value) {
        setInt(context, "gpuMax", value);
    }

    public static int getTextColor(Context context) {
        return getInt(context, "tc", -1);
    }

    public static void setTextColor(Context context, int value) {
        setInt(context, "tc", value);
    }

    public static int getCollageBackgroundColor(Context context) {
        return getInt(context, "csc", -1);
    }

    public static void setCollageBackgroundColor(Context context, int value) {
        setInt(context, "csc", value);
    }

    public static int getBackgroundColor(Context context) {
        return getInt(context, "sc", -1);
    }

    public static void setBackgroundColor(Context context, int value) {
        setInt(context, "sc", value);
    }

    public static int getDensityDpi(Context context) {
        return getInt(context, "densitydpi", 0);
    }

    public static void setDensityDpi(Context context, int value) {
        setInt(context, "densitydpi", value);
    }

    public static boolean isExifInfo() {
        return getDefaultBoolean("exif_info", true);
    }

    public static boolean isDefaultGallery() {
        return getDefaultBoolean("default_gallery", false);
    }

    public static boolean isInstaPng() {
        return getDefaultBoolean("insta_png", false);
    }

    public static boolean isExportFilter() {
        return getDefaultBoolean("export_filter", true);
    }

    public static boolean isPicResizing() {
        return getDefaultBoolean("pic_resizing", false);
    }

    public static boolean isAutomaticBg() {
        return getDefaultBoolean("automatic_bg", true);
    }

    public static boolean isAutomaticBgFor(Context context) {
        return getDefaultBooleanFor(context, "automatic_bg", true);
    }

    public static boolean isCpsEnabled() {
        // Reads "cps" from the named file and counts only exactly 1 as enabled; any other value
        // stored by setCps reads as false.
        return getIntPref("cps", 0) == 1;
    }

    public static boolean isPromoEnabled(Context context) {
        // Same rule as isCpsEnabled for "smb", but this one takes a Context and creates the
        // singleton if needed.
        return ensureInstance(context).sharedPreferences.getInt("smb", 0) == 1;
    }

    public static void setPromoEnabled(Context context, int value) {
        putIntPref(context, "smb", value);
    }

    public static boolean isPersonalizedAds() {
        return getDefaultBoolean("personalized_ads", true);
    }

    /**
     * Only the first call's context builds the stores; later contexts are ignored once the
     * instance exists.
     */
    public static synchronized PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    public static synchronized PreferenceHelper getInstanceOrThrow() {
        if (instance == null) {
            throw new UnsupportedOperationException(
                    "Unable to get instance of PreferenceHelper - Did you miss calling PreferenceHelper.getInstance(context) in your application class or before using this method?");
        }
        return instance;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return ensureInstance(context).sharedPreferences.getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        ensureInstance(context).sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return ensureInstance(context).sharedPreferences.getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        ensureInstance(context).sharedPreferences.edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return ensureInstance(context).sharedPreferences.getLong(key, defaultValue);
    }

    public static void setLong(Context context, String key, long value) {
        ensureInstance(context).sharedPreferences.edit().putLong(key, value).apply();
    }

    public static int getTh(Context context) {
        return getInt(context, "th", 0);
    }

    public static void setTh(Context context, int value) {
        setInt(context, "th", value);
    }

    public static String getPackageName() {
        // Returns the default when "pkg" is unset, and throws before the singleton exists.
        return getStringPref("pkg", "");
    }

    public static void setPackageName(Context context, String value) {
        putStringPref(context, "pkg", value);
    }

    public static void setAutomaticBg(Context context, boolean value) {
        setDefaultBoolean(context, "automatic_bg", value);
    }

    /**
     * Context-free reads like this one throw when no instance exists instead of creating one.
     */
    private static int getIntPref(String key, int defaultValue) {
        return getInstanceOrThrow().sharedPreferences.getInt(key, defaultValue);
    }

    private static String getStringPref(String key, String defaultValue) {
        return getInstanceOrThrow().sharedPreferences.getString(key, defaultValue);
    }

    private static void putIntPref(Context context, String key, int value) {
        ensureInstance(context).sharedPreferences.edit().putInt(key, value).apply();
    }

    private static void putStringPref(Context context, String key, String value) {
        ensureInstance(context).sharedPreferences.edit().putString(key, value).apply();
    }

    private static boolean getDefaultBoolean(String key, boolean defaultValue) {
        return getInstanceOrThrow().preferences.getBoolean(key, defaultValue);
    }

    private static boolean getDefaultBooleanFor(Context context, String key, boolean defaultValue) {
        return ensureInstance(context).preferences.getBoolean(key, defaultValue);
    }

    private static void setDefaultBoolean(Context context, String key, boolean value) {
        ensureInstance(context).preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Creates the singleton when it is missing and reports that late creation to Crashlytics and
     * CrashLogger. Reporting failures are caught and logged, so the preference access that
     * triggered this still proceeds.
     */
    private static synchronized PreferenceHelper ensureInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
            // The helper should already exist here, so report the late initialization.
            try {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("PrefHelper is null, BaseAppCreated: " + (BaseApp.getInstance() != null));
                CrashLogger.getInstance().recordException(new RuntimeException("Pref Null Logger"));
            } catch (NullPointerException npe) {
                Log.e("PreferenceHelper", "NullPointerException", npe);
            } catch (IllegalStateException e) {
                // An IllegalStateException here leads to initializing Firebase with this context
                // and retrying the report. When initializeApp returns null, nothing is reported.
                Log.e("PreferenceHelper", "IllegalStateException", e);
                try {
                    if (com.google.firebase.FirebaseApp.initializeApp(context) != null) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("PrefHelper is null, BaseAppCreated: "
                                + (BaseApp.getInstance() != null));
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("FirebaseCrashlytics wasn't initialized: ");
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Pref Logger with uninitialized Firebase"));
                    }
                } catch (NullPointerException npe) {
                    Log.e("PreferenceHelper", "NullPointerException", npe);
                } catch (IllegalStateException ise) {
                    Log.e("PreferenceHelper", "IllegalStateException", ise);
                }
            }
        }
        return instance;
    }
}
