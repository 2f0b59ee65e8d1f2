/*
 * Gives every caller one shared logger through getInstance: initialize stores it in a volatile
 * static field, and until then each getInstance call hands out a new logger with no reporter,
 * which sends exceptions only to the log.
 */
package app.ads;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Records caught exceptions with crash reporting. Before initialize has run it only writes them to
 * the log, so callers never have to check that reporting is up.
 */
public final class CrashLogger {
    private static volatile CrashLogger instance;
    private final FirebaseCrashlytics crashlytics;

    private CrashLogger(FirebaseCrashlytics crashlytics) {
        this.crashlytics = crashlytics;
    }

    public static synchronized void initialize(FirebaseCrashlytics crashlytics) {
        instance = new CrashLogger(crashlytics);
    }

    public static CrashLogger getInstance() {
        CrashLogger logger = instance;
        // The fallback logger is not stored, so a later initialize takes effect from the next call
        // on.
        return logger != null ? logger : new CrashLogger(null);
    }

    public void recordException(Throwable throwable) {
        if (crashlytics != null) {
            crashlytics.recordException(throwable);
        } else {
            Log.w("CrashLogger", "Not reported, crash reporting is not initialized", throwable);
        }
    }
}
