package com.lannerel.instasizenocrop.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lannerel.instasizenocrop.imaging.graphics.bitmap.BitmapUtils;
import com.lannerel.instasizenocrop.utility.BaseApp;

public class NativeUtils {

    static {

        // A failed load raises UnsatisfiedLinkError, an Error, hence Throwable; the flag is stored
        // instead of failing class initialisation, but later native calls still throw.
        try {
            // If this load fails, the second library is never attempted.
            System.loadLibrary("proc");
            System.loadLibrary("instapicini");
        } catch (Throwable e) {
            Crashlytics.logException(e);
            Log.e("NativeUtils", "Native crash: ", e);
            BaseApp.putBoolean("nativeJpegCrashed", true);
        }
    }

    /**
     * Passes the bitmap to the native processor, converting it to ARGB_8888 first if needed
     *
     * @param bitmap       image to process
     * @param quality      quality passed to the native processor
     * @param path         file name
     * @param optimiseSize flag passed to the native processor
     * @return true if success
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, int quality, String path, boolean optimiseSize) {
        //make sure the processed bitmap is ARGB_8888
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = null;

            // A null source rectangle draws the whole bitmap into a same-sized destination, so
            // pixels are copied unscaled.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
            boolean r = NativeUtils.encodeWithNative(newBitmap, quality, path, optimiseSize);
            // Only the temporary copy is recycled; the caller's bitmap stays usable.
            BitmapUtils.recycleBitmap(newBitmap);

            return r;
        } else
            return NativeUtils.encodeWithNative(bitmap, quality, path, optimiseSize);
    }

    /**
     * Processes the bitmap with the native library
     *
     * @param bitmap
     * @param quality      quality passed to the native processor
     * @param pathName
     * @param optimiseSize flag passed to the native processor
     * @return true if the native processor returns "1"
     */
    private static boolean encodeWithNative(Bitmap bitmap, int quality, String pathName, boolean optimiseSize) {
        // Any result other than "1", ignoring case, counts as failure.
        return NativeUtils.processBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), quality, pathName.getBytes(), optimiseSize).equalsIgnoreCase("1");
    }

    private native static String processBitmap(Bitmap bitmap, int width, int height, int quality, byte pathName[], boolean optimiseSize);

}
