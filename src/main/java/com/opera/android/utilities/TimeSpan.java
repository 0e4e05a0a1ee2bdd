/*
 * Half-open time ranges in epoch milliseconds, using the default Calendar time zone; today() spans
 * local midnight to the next midnight and isToday tests against it.
 */
package com.opera.android.utilities;

import java.util.Calendar;

/**
 * A span of time.
 */
public class TimeSpan {

    private static final String START_EXTRA_KEY  = TimeSpan.class.getName() + ".start";
    private static final String DURATION_EXTRA_KEY = TimeSpan.class.getName() + ".duration";

    public static long currentTimeMillis() {
      return Calendar.getInstance().getTimeInMillis();
    }

    public static Calendar getStartOfToday() {
        final Calendar result = Calendar.getInstance();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    public static long getStartOfTodayMillis() {
        return getStartOfToday().getTimeInMillis(); // truncate time
    }

    public static long addDays(long time, int days)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Calendar adds a calendar day, so across a daylight-saving change the span is 23 or 25
        // hours.
        cal.add(Calendar.DATE, days);
        return cal.getTimeInMillis();
    }

    public static TimeSpan today()
    {
        long start = getStartOfTodayMillis();
        long end = addDays( start, 1 );
        return new TimeSpan( start, end - start );
    }

    public static boolean isToday(long date) {
        return today().contains(date);
    }

    private final long start;
    private final long end;
    private final long duration;

    public TimeSpan(long start, long duration) {
        this.start = start;
        this.duration = duration;
        // The end is stored once so contains needs no addition.
        this.end = start + duration;
    }

    public boolean contains(long time) {
        // The end is excluded: with start 0 and duration 86400000, 86399999 is contained but
        // 86400000 is not.
        return time >= start && time < end;
    }
}
