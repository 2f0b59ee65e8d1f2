/*
 * Checks RatingPrompt's rules through the preference values set and read here with
 * PreferenceHelper under launch_count, date_firstlaunch and dontshowagain. The prompt shows only
 * when three things hold: the count has reached five, the stored date is not in the future, and
 * the refusal flag is unset. Deferring only ever moves the stored date later.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ads.PreferenceHelper;
import app.ads.RatingPrompt;

import org.junit.Test;

public class RatingPromptTest extends AppTestBase {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private long nextPrompt() {
        // The stored date, read as the earliest time the prompt may show; 0 when unset.
        return PreferenceHelper.getLong(app(), "date_firstlaunch", 0L);
    }

    @Test
    public void thresholdIsReachedAtTheFifthCountedSave() {
        PreferenceHelper.setLong(app(), "launch_count", 3L);
        RatingPrompt.incrementLaunchCount(app());
        assertEquals(4L, PreferenceHelper.getLong(app(), "launch_count", 0L));
        // Four counted saves are one short of the threshold of five.
        assertFalse(RatingPrompt.hasReachedLaunchThreshold(app()));
        RatingPrompt.incrementLaunchCount(app());
        assertTrue(RatingPrompt.hasReachedLaunchThreshold(app()));
    }

    @Test
    public void promptWaitsForThresholdDateAndNoRefusal() {
        long now = System.currentTimeMillis();
        PreferenceHelper.setLong(app(), "launch_count", 5L);
        // A date one minute ahead holds the prompt back even though the count is met.
        PreferenceHelper.setLong(app(), "date_firstlaunch", now + 60_000L);
        assertFalse(RatingPrompt.shouldShowRating(app()));

        PreferenceHelper.setLong(app(), "date_firstlaunch", now);
        assertTrue(RatingPrompt.shouldShowRating(app()));

        PreferenceHelper.setLong(app(), "launch_count", 4L);
        assertFalse(RatingPrompt.shouldShowRating(app()));

        PreferenceHelper.setLong(app(), "launch_count", 5L);
        PreferenceHelper.setBoolean(app(), "dontshowagain", true);
        assertFalse(RatingPrompt.shouldShowRating(app()));
    }

    @Test
    public void deferringPushesTheDateButNeverBringsItCloser() {
        long before = System.currentTimeMillis();
        PreferenceHelper.setLong(app(), "date_firstlaunch", before - DAY);
        // Starting from a date one day in the past, deferring moves it to two days after the
        // current time. The bounds allow for time passing between the calls.
        RatingPrompt.deferRatingTwoDays(app());
        long twoDays = nextPrompt();
        assertTrue(twoDays >= before + 2 * DAY && twoDays <= System.currentTimeMillis() + 2 * DAY);

        RatingPrompt.deferRatingOneWeek(app());
        long week = nextPrompt();
        assertTrue(week >= before + 7 * DAY && week <= System.currentTimeMillis() + 7 * DAY);

        RatingPrompt.deferRatingTwoDays(app());
        // Two days from now is earlier than the week already stored, so the date stays as it was.
        assertEquals(week, nextPrompt());
    }
}
