/*
 * Holds the fallback for an unopenable link: a view intent for a store web address built from the
 * app's own package name, with an error shown only if that too finds no handler.
 */
package com.lannerel.instasizenocrop.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.util.AppUtils;

public final class Utils {

    /**
     * Answers a link that no app could open.
     */
    public static final class IntentFallback {
        /**
         * Opens the store's tester sign-up page for this app, which the store app takes even
         * where no browser is installed; when nothing takes it either, the open-link error is
         * shown.
         */
        public static void openFallback(Activity activity) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/apps/testing/" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                AppUtils.showOpenLinkError(activity);
            }
        }
    }
}
