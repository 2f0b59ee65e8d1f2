package app.log;

import android.util.Log;

/**
 * Static front for android.util.Log, one method per level the app writes.
 */
public abstract class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
