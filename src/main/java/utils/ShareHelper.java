/*
 * Each named helper hands a fixed package name to shareTo, which builds the common send intent,
 * pins it to that package and starts it. shareToOther builds the same intent but wraps it in a
 * chooser with no title, and catches nothing.
 */
package utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.util.AppUtils;

/**
 * Sends an image to another app: ACTION_SEND of image/* with the Uri as EXTRA_STREAM and a read
 * grant on it, aimed at one app's package, or offered to every app through a chooser. A named app
 * that is not installed gets the "no app can do this" message.
 */
public abstract class ShareHelper {

    public static void shareToFacebook(Activity activity, Uri uri) {
        shareTo(activity, uri, "com.facebook.katana");
    }

    public static void shareToInstagram(Activity activity, Uri uri) {
        shareTo(activity, uri, "com.instagram.android");
    }

    public static void shareToTwitter(Activity activity, Uri uri) {
        shareTo(activity, uri, "com.twitter.android");
    }

    public static void shareToTumblr(Activity activity, Uri uri) {
        shareTo(activity, uri, "com.tumblr");
    }

    public static void shareToWhatsapp(Activity activity, Uri uri) {
        shareTo(activity, uri, "com.whatsapp");
    }

    public static void shareToOther(Activity activity, Uri uri) {
        // The chooser takes over the target's read grant.
        activity.startActivity(Intent.createChooser(createShareIntent(uri), null));
    }

    private static void shareTo(Activity activity, Uri uri, String packageName) {
        Intent intent = createShareIntent(uri);
        // Pinning the package limits resolution to that one app, so startActivity throws when it
        // is absent rather than offering a picker.
        intent.setPackage(packageName);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showActivityNotFoundError(activity);
        }
    }

    private static Intent createShareIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the receiver could not read a content Uri it does not own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
