/*
 * Singleton LimitedTasks whose period, set in days by withinDays, is counted from local midnight
 * today.
 */
package com.opera.android.utilities;

public class DaysLimitedTasks extends LimitedTasks {
    private static DaysLimitedTasks instance;

    private int days;

    public synchronized static DaysLimitedTasks getInstance() {
        if (instance == null) {
            instance = new DaysLimitedTasks();
        }

        return instance;
    }

    /**
     * Overwrites the one shared day count, so the last call applies to every user; returns the
     * singleton for chaining.
     */
    public DaysLimitedTasks withinDays(int days) {
        this.days = days;
        return instance;
    }

    @Override
    protected long getPeriodMillis() {
        // days starts at 0, so the period is zero until withinDays; 7 days gives 604800000 ms.
        return days * 86400000L;
    }

    @Override
    protected long getPeriodStartMillis() {
        return TimeSpan.getStartOfTodayMillis();
    }
}
