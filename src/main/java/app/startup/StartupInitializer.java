package app.startup;

import android.content.Context;

/**
 * Startup hook called by BaseApp.initialize. Nothing in the app registers work for it, so it has
 * nothing to run.
 */
public abstract class StartupInitializer {
    public static void initialize(Context context) {
    }
}
