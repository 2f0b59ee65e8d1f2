// Stand-in for the app's remote config sync: there is no config server to fetch from, so
// checkAndFetch does nothing; the network check asks ConnectivityManager for real.
package sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConfigSyncScheduler {
    private ConfigSyncScheduler() {
    }

    public static void checkAndFetch(Context context) {
    }

    /** True when the active network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
