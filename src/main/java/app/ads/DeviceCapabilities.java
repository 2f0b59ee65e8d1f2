/*
 * Answers questions about the device through the PackageManager: whether any activity handles an
 * image-capture intent, and whether a package with a given name is installed. isEnabled returns a
 * constant true.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;

public abstract class DeviceCapabilities {
    public static boolean isEnabled() {
        return true;
    }

    public static boolean hasCameraApp(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();
        // resolveActivity returns null when no installed activity can take the capture intent, and
        // that null becomes false.
        return intent.resolveActivity(packageManager) != null;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // The PackageInfoFlags overload exists only from API 33, so older levels use the
            // int-flags form. Reaching the return means the lookup succeeded, and
            // NameNotFoundException is the only "not installed" signal.
            if (Build.VERSION.SDK_INT >= 33) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L));
            } else {
                packageManager.getPackageInfo(packageName, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
}
