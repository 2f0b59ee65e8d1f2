/*
 * An Android Application subclass that records itself and its application context in onCreate,
 * then runs a one-time startup sequence: preferences, Crashlytics (initializing Firebase by hand
 * if needed), the crash logger, screen metrics, startup tasks, preference migration, consent and
 * ads, storage, and the stored screen density. The static flag `initialized` and the synchronized
 * `initialize` make that sequence run once, whoever calls it first. The class also offers
 * stateless static helpers for AES/CBC decryption, reading a stream fully, HALF_UP rounding of
 * floats and scrolling a HorizontalScrollView to a view. `onConfigurationChanged` passes new
 * configurations to ScreenMetrics using the stored context.
 */
package com.lannerel.instasizenocrop.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;

import analytics.Analytics;
import app.ads.AdManager;
import app.ads.CrashLogger;
import app.ads.PreferenceHelper;
import app.ads.PreferenceMigrator;
import app.ads.ScreenMetrics;
import app.base.ApplicationBase;
import app.startup.StartupInitializer;
import app.storage.StorageManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BaseApp extends ApplicationBase {

    /**
     * Set only in onCreate, so getInstance returns null until the Application has been created.
     */
    private static BaseApp instance;
    /**
     * Filled in onCreate and read by onConfigurationChanged. It stays null if
     * getApplicationContext throws there.
     */
    public static volatile Context appContext;
    /**
     * Set only after every startup step has returned, so if a step throws, the next call to
     * initialize runs the whole sequence again.
     */
    private static volatile boolean initialized;
    private static final Analytics tracker = new Analytics();

    /**
     * Decrypts with the key and IV from getKey and getIv and decodes the plaintext with the
     * platform default charset. Any failure, such as a bad padding or a wrong length, is logged
     * and gives "", whereas decrypt returns null and also reports to CrashLogger.
     */
    public static String decryptToString(byte[] data) {
        try {
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE. CBC needs the same IV here that was used when the
            // data was encrypted.
            instance.init(2, new SecretKeySpec(getKey(), "AES"), new IvParameterSpec(getIv()));
            return new String(instance.doFinal(data));
        } catch (Exception e) {
            Log.e("BaseApp", "Exception", e);
            return "";
        }
    }

    public static synchronized BaseApp getInstance() {
        return instance;
    }

    /**
     * The screens' event and screen tracker.
     */
    public static Analytics getTracker() {
        return tracker;
    }

    /**
     * Synchronized together with the flag check, so concurrent callers wait and then return at
     * once. onCreate calls it before super.onCreate, but any earlier caller with a context runs it
     * first.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        PreferenceHelper.getInstance(context);
        // FirebaseCrashlytics.getInstance throws IllegalStateException when no default FirebaseApp
        // exists; the catch then initializes Firebase with this context.
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } catch (IllegalStateException e) {
            if (FirebaseApp.initializeApp(context) == null) {
                throw new IllegalStateException("Can't start Firebase");
            } else if (!PreferenceHelper.getBoolean(context, "fcr", false)) {
                String message = "FirebaseCrashlytics wasn't automatically initialized. Application OnCreate ";
                String onCreateState = instance == null ? "not called" : "called";
                FirebaseCrashlytics.getInstance().log(message + onCreateState);
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Manual FirebaseCrashlytics init"));
                PreferenceHelper.setBoolean(context, "fcr", true);
            }
        }
        // A crash-logger setup failure is only logged, so the remaining startup steps still run.
        try {
            CrashLogger.initialize(FirebaseCrashlytics.getInstance());
        } catch (Throwable throwable) {
            Log.e("BaseApp", "FirebaseCrashlytics failed", throwable);
        }
        ScreenMetrics.refreshMetrics(context);
        StartupInitializer.initialize(context);
        PreferenceMigrator.migratePreferences(context);
        AdManager.initConsentAndAds(context);
        StorageManager.initialize(context);
        // A stored 0 means no density was saved, so the first density seen is kept and later
        // starts don't overwrite it.
        if (PreferenceHelper.getDensityDpi(context) == 0) {
            PreferenceHelper.setDensityDpi(context, context.getResources().getDisplayMetrics().densityDpi);
        }
        initialized = true;
    }

    /**
     * Scrolls so the view, plus one view-width of margin on each side, is visible. A negative
     * leftDelta means the left margin is hidden; otherwise rightDelta > 0 means the right margin is
     * hidden. Example: left=500, width=100, scroll 0, viewport 400 gives leftDelta=400 and
     * rightDelta=300, so it scrolls right by 300.
     */
    public static void scrollToView(View view, HorizontalScrollView horizontalScrollView, boolean flag) {
        int left = view.getLeft() - view.getWidth();
        int leftDelta = left - horizontalScrollView.getScrollX();
        int right = view.getRight() + view.getWidth();
        int rightEdge = right - horizontalScrollView.getWidth();
        int rightDelta = rightEdge - horizontalScrollView.getScrollX();
        if (rightDelta > 0 || leftDelta < 0) {
            if (leftDelta >= 0) {
                // The left margin is visible, so only the right overflow is scrolled by.
                leftDelta = rightDelta;
            }
            int width = (horizontalScrollView.getWidth() - horizontalScrollView.getPaddingLeft()) - horizontalScrollView.getPaddingRight();
            // The furthest the content can scroll is the child width minus the inner width,
            // floored at 0 for content narrower than the viewport.
            int max = Math.max(0, horizontalScrollView.getChildAt(0).getWidth() - width);
            int target = leftDelta + horizontalScrollView.getScrollX();
            // Clamps the target to [0, max] and scrolls by the difference from the current
            // position. In the doc example the target is 300; if max were 200 it would scroll by
            // 200.
            horizontalScrollView.smoothScrollBy(Math.max(0, Math.min(target, max)) - horizontalScrollView.getScrollX(), 0);
        }
    }

    /**
     * Reads 8 KB chunks until read returns -1, then closes the input stream. An IOException from
     * read propagates to the caller.
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while (true) {
            int read = inputStream.read(buffer);
            if (read != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            } else {
                inputStream.close();
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
                return byteArrayOutputStream.toByteArray();
            }
        }
    }

    /**
     * Going through Float.toString uses the float's short decimal form, not its exact binary
     * value. HALF_UP rounding, so 2.675f at scale 2 gives 2.68 rather than 2.67.
     */
    public static BigDecimal roundToScale(float value, int scale) {
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Metric update errors are printed and not rethrown, so a configuration change can't crash
        // the app here.
        try {
            ScreenMetrics.updateMetrics(appContext, configuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        instance = this;
        try {
            // Any Throwable is ignored and leaves appContext unchanged; initialize then receives
            // that value.
            appContext = getApplicationContext();
        } catch (Throwable ignored) {
        }

        // Runs before super.onCreate, so everything initialize sets up already exists when
        // ApplicationBase.onCreate runs.
        BaseApp.initialize(appContext);
        super.onCreate();

        try {
            // Loading the class runs its static initialization on the thread calling onCreate. Any
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a fresh 16-byte array on each call; a CBC IV for AES must be exactly one 16-byte
     * block.
     */
    private static byte[] getIv() {
        // Placeholder: the real 16-byte IV goes here
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * A fresh 16-byte array on each call, the size of an AES-128 key.
     */
    private static byte[] getKey() {
        // Placeholder: the real 16-byte AES key goes here
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Same cipher setup as decryptToString, but returns the raw bytes. On failure it reports the
     * exception to CrashLogger and returns null, so callers must check for null.
     */
    public static byte[] decrypt(byte[] data) {
        try {
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            instance.init(2, new SecretKeySpec(getKey(), "AES"), new IvParameterSpec(getIv()));
            return instance.doFinal(data);
        } catch (Exception e) {
            CrashLogger.getInstance().recordException(e);
            Log.e("BaseApp", "Exception", e);
            return null;
        }
    }
}
