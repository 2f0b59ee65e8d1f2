package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lannerel.instasizenocrop.R;

/**
 * The error messages the screens show, each a long toast with its own text.
 */
public abstract class AppUtils {
    public static void showOpenLinkError(Context context) {
        show(context, R.string.error_open_link);
    }

    public static void showNoImageError(Context context) {
        show(context, R.string.error_no_image);
    }

    public static void showActivityNotFoundError(Context context) {
        show(context, R.string.error_activity_not_found);
    }

    public static void showNoCameraError(Context context) {
        show(context, R.string.error_no_camera);
    }

    public static void showStorageError(Context context) {
        show(context, R.string.error_storage);
    }

    public static void showCameraError(Context context) {
        show(context, R.string.error_camera);
    }

    public static void showNoEmailClient(Context context) {
        show(context, R.string.error_no_email_client);
    }

    public static void showLoadError(Context context) {
        show(context, R.string.error_load_image);
    }

    public static void showSaveError(Context context) {
        show(context, R.string.save_image_error);
    }

    /**
     * No store app took the market link: the store's web page is opened instead, and when no
     * browser takes that either, the open-link error is shown.
     */
    public static void handleStoreNotFound(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            showOpenLinkError(context);
        }
    }

    private static void show(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
