/*
 * Shows that notice as a short toast, using the picker_limit_reached string resource through
 * ToastUtils.
 */
package messages;

import android.app.Activity;

import com.lannerel.instasizenocrop.R;

/**
 * The notice for a pick past the pickers' cap of six photos.
 */
public abstract class LimitUtils {
    public static void showLimitReached(Activity activity) {
        ToastUtils.showToast(activity, R.string.picker_limit_reached);
    }
}
