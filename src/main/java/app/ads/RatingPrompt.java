/*
 * Keeps the rating decision in three preferences read through PreferenceHelper: a saved-image
 * counter, a not-before time in milliseconds and a never-again flag. shouldShowRating needs all
 * three to agree, and both defer methods only ever push the not-before time later.
 */
package app.ads;

import android.content.Context;

/**
 * When to ask for a store rating. Each saved image counts in "launch_count"; the prompt waits for
 * LAUNCH_THRESHOLD of them and for the date in "date_firstlaunch", which the launcher sets three
 * days after the first start and which putting the prompt off moves on.
 */
public abstract class RatingPrompt {
    /** Saved images needed before the rating prompt may show. */
    static final long LAUNCH_THRESHOLD = 5;
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static boolean hasReachedLaunchThreshold(Context context) {
        return PreferenceHelper.getLong(context, "launch_count", 0L) >= LAUNCH_THRESHOLD;
    }

    public static boolean shouldShowRating(Context context) {
        // A missing date reads as 0, so with no date set only the count and the flag decide.
        return !PreferenceHelper.getBoolean(context, "dontshowagain", false)
                && hasReachedLaunchThreshold(context)
                && System.currentTimeMillis() >= PreferenceHelper.getLong(context, "date_firstlaunch", 0L);
    }

    public static void incrementLaunchCount(Context context) {
        // Read then write, with the count starting from 0 when absent.
        PreferenceHelper.setLong(context, "launch_count", PreferenceHelper.getLong(context, "launch_count", 0L) + 1);
    }

    public static void deferRatingOneWeek(Context context) {
        deferUntil(context, System.currentTimeMillis() + 7 * DAY);
    }

    /**
     * The rate dialog's cancel listener; it also runs after either button, so it never brings a
     * later date (such as the week of "Later") closer.
     */
    public static void deferRatingTwoDays(Context context) {
        deferUntil(context, System.currentTimeMillis() + 2 * DAY);
    }

    private static void deferUntil(Context context, long date) {
        // Later stores now plus 7 days; the cancel listener then offers now plus 2 days, which is
        // earlier and so is dropped.
        if (date > PreferenceHelper.getLong(context, "date_firstlaunch", 0L)) {
            PreferenceHelper.setLong(context, "date_firstlaunch", date);
        }
    }
}
