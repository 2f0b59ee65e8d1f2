/*
 * Keeps two static values that refreshMetrics must fill before the getters mean anything; until
 * then the width is 0 and the density 1.
 */
package app.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen width and density cached at startup and after each configuration change, for the
 * picker grids that size their cells without a Context.
 */
public abstract class ScreenMetrics {
    private static volatile int widthPx;
    private static volatile float density = 1f;

    public static void refreshMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        widthPx = metrics.widthPixels;
        density = metrics.density;
    }

    /**
     * The application's resources already hold the new configuration when this is called.
     */
    public static void updateMetrics(Context context, Configuration configuration) {
        // The configuration argument is not read; the metrics are fetched from the context again.
        refreshMetrics(context);
    }

    public static int getWidthPerColumn(int columns) {
        // Integer division: 1080 px over 7 columns gives 154, leaving the 2 leftover pixels
        // unused.
        return widthPx / columns;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * density);
    }

    /**
     * As many columns of at least minCellDp as the width holds, but never fewer than minColumns:
     * 4 on a 360 dp phone, 8 on an 800 dp tablet for (4, 100).
     */
    public static int fitColumnCount(int minColumns, int minCellDp) {
        // Width in dp, e.g. 1080 px at density 3 is 360, divided by the cell size and truncated;
        // before any refresh the width is 0 and this yields minColumns.
        return Math.max(minColumns, (int) (widthPx / density) / minCellDp);
    }
}
