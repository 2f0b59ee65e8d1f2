/*
 * Converts between dp, sp and pixels and reads the screen size, all from the display metrics of
 * the given context's resources, so results follow that context's current configuration.
 */
package app.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Unit conversions and screen sizes from the context's display metrics.
 */
public abstract class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float spToPx(Context context, float sp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension takes the user's font scale into account, so the text size setting
        // changes the result.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The longest side a preview image is decoded to: the screen's longer side, at most the
     * largest texture the filters may take (GpuFilterUtil.getMaxTextureSize).
     */
    public static int getMaxImageSize(Context context) {
        int longerSide = Math.max(getScreenWidth(context), getScreenHeight(context));
        // A 1080 by 2400 screen with a texture limit of 4096 gives 2400.
        return Math.min(longerSide, GpuFilterUtil.getMaxTextureSize(context));
    }
}
