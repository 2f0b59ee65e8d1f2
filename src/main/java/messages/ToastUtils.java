/*
 * Wraps Toast.makeText at LENGTH_SHORT, taking a string resource id rather than text.
 */
package messages;

import android.content.Context;
import android.widget.Toast;

/**
 * Short notices shown as toasts.
 */
public abstract class ToastUtils {
    public static void showToast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
