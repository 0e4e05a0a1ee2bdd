package com.opera.android.utilities;

import com.opera.android.settings.SettingsManager;

/**
 * Counts how often keyed tasks ran within a period that subclasses define (a day, or a number of
 * days ending with today), kept in the settings store. A count from an earlier period no longer
 * counts.
 */
public abstract class LimitedTasks {
    private static final long DAY_MILLIS = 86400000L;
    private static final String PREFIX = "limited_task_";

    /** Start of the period's last day (for example the start of today). */
    protected abstract long getPeriodStartMillis();

    protected abstract long getPeriodMillis();

    /** Runs of key counted in the current period. */
    public int getRunCount(String key) {
        SettingsManager settings = SettingsManager.getInstance();
        long windowStart = getPeriodStartMillis() + DAY_MILLIS - getPeriodMillis();
        if (settings.getLong(PREFIX + key + ".time") < windowStart) {
            return 0;
        }
        return settings.getInt(PREFIX + key + ".count");
    }

    public boolean canRun(String key, int maxRuns) {
        return getRunCount(key) < maxRuns;
    }

    public boolean shouldRun(String key, int maxRuns) {
        return canRun(key, maxRuns);
    }

    public void markRun(String key, int runs) {
        SettingsManager settings = SettingsManager.getInstance();
        int count = getRunCount(key) + runs;
        settings.setInt(PREFIX + key + ".count", count);
        settings.setLong(PREFIX + key + ".time", TimeSpan.currentTimeMillis());
    }

    public void markDone(String key) {
        markRun(key, 1);
    }
}
