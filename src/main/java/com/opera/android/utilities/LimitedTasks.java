package com.opera.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts how often keyed tasks ran within a period that subclasses define (a day, or a number of
 * days ending with today), kept in shared preferences. A count from an earlier period no longer
 * counts.
 */
public abstract class LimitedTasks {
    private static final String PREFS_NAME = "limited_tasks";
    private static final long DAY_MILLIS = 86400000L;

    /** Start of the period's last day (for example the start of today). */
    protected abstract long getPeriodStartMillis();

    protected abstract long getPeriodMillis();

    private SharedPreferences prefs() {
        return SystemUtil.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Runs of key counted in the current period. */
    public int getRunCount(String key) {
        SharedPreferences prefs = prefs();
        long windowStart = getPeriodStartMillis() + DAY_MILLIS - getPeriodMillis();
        if (prefs.getLong(key + ".time", Long.MIN_VALUE) < windowStart) {
            return 0;
        }
        return prefs.getInt(key + ".count", 0);
    }

    public boolean canRun(String key, int maxRuns) {
        return getRunCount(key) < maxRuns;
    }

    public boolean shouldRun(String key, int maxRuns) {
        return canRun(key, maxRuns);
    }

    public void markRun(String key, int runs) {
        int count = getRunCount(key) + runs;
        prefs().edit().putInt(key + ".count", count).putLong(key + ".time", TimeSpan.currentTimeMillis()).apply();
    }

    public void markDone(String key) {
        markRun(key, 1);
    }
}
