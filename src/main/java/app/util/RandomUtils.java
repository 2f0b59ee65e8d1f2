package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public abstract class RandomUtils {
    /**
     * The factor an image is shrunk by before it is blurred: its long edge then measures at most
     * 512 px, so a blur radius looks the same on the preview and on the full-size save. Never
     * below 1.
     */
    public static float getScaleFactor(int maxEdge) {
        return Math.max(1f, maxEdge / 512f);
    }

    /**
     * The image picker of Android 12L and older: any app that hands out an image as content. The
     * picked image comes back to the activity's onActivityResult under requestCode, as the Uri of
     * the result's data.
     */
    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AppUtils.showActivityNotFoundError(activity);
        }
    }
}
