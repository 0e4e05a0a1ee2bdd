/*
 * Builds Chinese relative-time labels or formatted dates, and parses a fixed pattern, with a new
 * SimpleDateFormat per call. formatRelative uses the current-year check to choose a pattern for
 * formatMillis.
 */
package com.opera.android.utilities;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String formatRelative(long time) {
        // Integer minutes elapsed; anything under a minute becomes 0 and reads "just now".
        long min = (System.currentTimeMillis() - time) / 60000;
        if (min == 0) {
            return "刚刚";
        } else if (min == 30) {
            return "半小时前";
        } else if (min < 60) {
            return min + "分钟前";
        } else if (min < 1440) {
            // Integer division floors, so 90 minutes shows 1 hour.
            return min / 60 + "小时前";
        } else if (min < 2880) {
            // 1440 to 2879 minutes reads as yesterday and 2880 to 4319 as the day before, counted
            // in elapsed time, not calendar days.
            return "昨天";
        } else if (min < 4320) {
            return "前天";
        } else if (isInCurrentYearMillis(time)) {
            return formatMillis("MM-dd HH:mm" , time);
        } else {
            return formatMillis("yyyy-MM-dd HH:mm" , time);
        }
    }

    public static boolean isInCurrentYearMillis(long utcTime) {
        return isInCurrentYear(new Date(utcTime));
    }

    public static boolean isInCurrentYear(Date utcDate) {
        return formatDate("yyyy", new Date()).equalsIgnoreCase(formatDate("yyyy", utcDate));
    }

    private static String formatMillis(String formatString, long dateInMillis) {
        Date date = new Date(dateInMillis);
        return formatDate(formatString, date);
    }

    public static String formatDate(String formatString, Date date) {
        if (TextUtils.isEmpty(formatString)) {
            formatString = "yyyy/MM/dd";
        }
        // Locale.CHINA fixes the locale; the time zone stays the device default.
        SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.CHINA);
        return  formatter.format(date);
    }

    /**
     * 解析 格式为yyyy-MM-dd HH:mm:ss 的时间，失败时返回0
     */
    public static long parseTime(String time) {
        long result = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = dateFormat.parse(time);

            return date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
