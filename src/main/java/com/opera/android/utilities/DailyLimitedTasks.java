/*
 * Singleton LimitedTasks whose period starts at local midnight today and lasts 86400000 ms, which
 * is 24 hours.
 */
package com.opera.android.utilities;

public class DailyLimitedTasks extends LimitedTasks {
    private static DailyLimitedTasks instance;

    private DailyLimitedTasks() {}

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static DailyLimitedTasks getInstance() {
        if (instance == null) {
            instance = new DailyLimitedTasks();
        }

        return instance;
    }

    @Override
    protected long getPeriodStartMillis() {
        return TimeSpan.getStartOfTodayMillis();
    }

    @Override
    protected long getPeriodMillis() {
        return 86400000L;
    }
}
