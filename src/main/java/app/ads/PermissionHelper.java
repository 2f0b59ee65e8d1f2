/*
 * Drives one runtime permission request per call: requestPermissions stores the callback, checks
 * each permission and asks Android only for the ones not yet held, and the screen's
 * onRequestPermissionsResult later reports the outcome through that same callback. Beyond the last
 * callback the helper keeps no state between requests, so a new request replaces the callback of
 * the one before. One of onGranted, onDenied or onPermanentlyDenied ends each request that gets a
 * result; onRationale may come first.
 */
package app.ads;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for runtime permissions for one screen, which passes its
 * onRequestPermissionsResult on to this helper. Permissions already held are granted at once,
 * without asking. A refusal counts as permanent when Android would show no rationale for it any
 * more (the user chose not to be asked again).
 */
public class PermissionHelper {
    private final Activity activity;
    private final String[] permissions;
    private final int requestCode;
    /**
     * Set by requestPermissions; results that arrive before any request are dropped.
     */
    private Callback callback;

    public abstract static class Callback {
        public abstract void onGranted();

        public abstract void onDenied();

        public abstract void onPermanentlyDenied();

        /**
         * Called before asking again for permissions the user has refused before.
         */
        public void onRationale(String[] deniedPermissions) {
        }
    }

    public PermissionHelper(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * Storage access: reading and writing shared storage up to Android 9, reading only up to
     * Android 12, and nothing from Android 13 on, where the app reads through the photo picker
     * and writes its own files.
     */
    public static String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        // An empty list makes requestPermissions call onGranted at once, with no system dialog.
        return new String[0];
    }

    public void requestPermissions(Callback callback) {
        this.callback = callback;
        List<String> missing = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // Android shows a rationale only for a permission refused before without choosing
                // not to be asked again, so refused holds the ones worth explaining.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    refused.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            // All held: onGranted runs synchronously and no request is made.
            callback.onGranted();
            return;
        }
        if (!refused.isEmpty()) {
            // The rationale is only a notice; the request below still goes out straight after.
            callback.onRationale(refused.toArray(new String[0]));
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /**
     * Results for other request codes are ignored. An empty result (the request was interrupted)
     * counts as a refusal.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        // Denial wins over grant and permanence over plain denial: results of granted and denied,
        // with the second no longer showing a rationale, give onPermanentlyDenied.
        boolean denied = grantResults.length == 0;
        boolean permanently = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                // Checked after the refusal, so false here means the user chose not to be asked
                // again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    permanently = true;
                }
            }
        }
        if (!denied) {
            callback.onGranted();
        } else if (permanently) {
            callback.onPermanentlyDenied();
        } else {
            callback.onDenied();
        }
    }
}
