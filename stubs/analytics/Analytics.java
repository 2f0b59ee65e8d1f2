// Stand-in for the app's analytics (event and screen tracking): no analytics server can be
// reached here, so events and screens are only written to the local log.
package analytics;

import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    /** The app calls the event log as Kotlin's companion object: Analytics.Companion.logEvent. */
    public static final Companion Companion = new Companion();

    public void sendEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label);
    }

    public void sendScreen(String screen) {
        Log.d(TAG, "screen " + screen);
    }

    public static final class Companion {
        public void logEvent(String category, String action) {
            Log.d(TAG, "event " + category + "/" + action);
        }
    }
}
