package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public abstract class RandomUtils {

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
