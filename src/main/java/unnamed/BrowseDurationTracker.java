/*
 * Measures three kinds of usage time in static state: browsing sessions, day or night mode
 * periods, and plugin sessions keyed by URL. Each start method records a start point, and the
 * matching report method must run after it; reporting without a start calls Check.fail and does
 * nothing. Browse reports also add to the session and lifetime uptime, save the lifetime total
 * under "total_up_time", and send the duration to EventLogger and DrarinoStatsReporter.
 * getSessionUpTime and getTotalUpTime add any still-running browse period on top of the stored
 * totals.
 */
package unnamed;

import android.os.SystemClock;

import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.Check;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseDurationTracker {
    /**
     * Wall-clock start of the current browse period. It is used for the date in the report key,
     * for the event's start timestamp and for the running period in getSessionUpTime.
     */
    private static Calendar browseStart;
    private static Calendar dayStart;
    /**
     * Plugin start times keyed by URL. Starting the same URL again overwrites the earlier start,
     * and reporting does not remove the entry.
     */
    private static Map<String, Calendar> pluginStarts = new HashMap<>();
    private static boolean turboMode;
    private static boolean nightMode;
    /**
     * True from startTracking until reportBrowseDuration; getSessionUpTime adds the running period
     * only while it is set.
     */
    private static boolean browsing;

    /** Total up time in current session in seconds */
    private static long sessionUpTime = 0;
    /** Total accumulated up time in seconds */
    private static long totalUpTime = SettingsManager.getInstance().getLong("total_up_time");
    /**
     * Monotonic start in whole seconds from elapsedRealtime, so the reported browse duration does
     * not shift when the wall clock changes.
     */
    private static long startElapsed;

    public static void startTracking() {
        startElapsed = SystemClock.elapsedRealtime() / 1000;
        browseStart = Calendar.getInstance();
        browsing = true;
        // The turbo flag is read once at start, so a session is reported under the mode it began
        // in.
        turboMode = SettingsManager.getInstance().getBoolean("compression");
    }

    public static void reportBrowseDuration() {
        if (browseStart == null) {
            Check.fail();
            return;
        }

        // Both readings are truncated to whole seconds, so a session under one second can come out
        // as 0 and is then dropped.
        long seconds = SystemClock.elapsedRealtime() / 1000 - startElapsed;
        // browsing is cleared before the range check, so an ignored duration also ends the running
        // period seen by getSessionUpTime.
        browsing = false;

        // Ignore non-positive durations and durations over three days
        if (seconds <= 0 || seconds > 3*24*60*60) {
            return;
        }

        // Only durations from 1 to 259200 seconds (three days) reach this point. For example, a
        // 90-second session adds 90 to both counters and to the saved total.
        sessionUpTime += seconds;
        totalUpTime += seconds;
        SettingsManager.getInstance().putLong("total_up_time", totalUpTime);

        try {
            JSONObject data = new JSONObject();
            // Calendar months are zero-based, hence the +1. The key is year-month-day followed by
            // -turbo or -normal, and it maps to the seconds.
            String start_date = String.format(Locale.US, "%d-%02d-%02d", browseStart.get(Calendar.YEAR),
                    browseStart.get(Calendar.MONTH) + 1, browseStart.get(Calendar.DATE));
            String mode = turboMode ? "turbo" : "normal";
            data.put(start_date + "-" + mode, seconds);

            EventLogger.logRecord(EventLogger.Scope.UI, true, EventLogger.EventName.DURATION_BROWSE_MODE.getString(), data);
            // The same duration is passed here multiplied by 1000, that is, in milliseconds.
            EventLogger.logDuration(EventLogger.EventName.DURATION_BROWSE_MODE.getString(), mode, seconds * 1000);

            // The event receives the duration in seconds and the wall-clock start in epoch
            // milliseconds.
            DrarinoStatsReporter.logEvent(new ForegroundActiveTimeEvent(seconds, browseStart.getTimeInMillis()));
        } catch (JSONException ignored) {
        }
    }

    public static void startDayNightTracking() {
        dayStart = Calendar.getInstance();
        nightMode = SettingsManager.getInstance().isNightMode();
    }

    public static void reportDayNightDuration() {
        if (dayStart == null) {
            Check.fail();
            return;
        }

        // Unlike browse tracking, this uses wall-clock Calendar times and has no upper limit. The
        // mode reported is the one sampled in startDayNightTracking.
        int seconds = (int)secondsBetween(dayStart, Calendar.getInstance());
        if (seconds <= 0) return; // Ignore non-positive durations

        try {
            JSONObject data = new JSONObject();
            String start_date = String.format(Locale.US, "%d-%02d-%02d", dayStart.get(Calendar.YEAR),
                    dayStart.get(Calendar.MONTH) + 1, dayStart.get(Calendar.DATE));
            // The key is the start date plus the mode, in the form year-month-day-night or
            // year-month-day-day.
            String mode = start_date + "-" + (nightMode ? "night" : "day");
            data.put(mode, seconds);

            EventLogger.logRecord(EventLogger.Scope.UI, true, EventLogger.EventName.DURATION_NIGHT_DAY.getString(), data);
        } catch (JSONException ignored) {
        }
    }

    public static void startPluginTimer(String pluginUrl) {
        pluginStarts.put(pluginUrl, Calendar.getInstance());
    }

    public static void reportPluginDuration(String pluginUrl) {
        Calendar start = pluginStarts.get(pluginUrl);
        if (start == null) {
            Check.fail();
            return;
        }

        // Measured with wall-clock Calendar times, then limited to 1 to 259200 seconds like browse
        // durations.
        int seconds = (int)secondsBetween(start, Calendar.getInstance());

        // Ignore non-positive durations and durations over three days
        if (seconds <= 0 || seconds > 3*24*60*60) {
            return;
        }

        try {
            JSONObject data = new JSONObject();

            // The key is the plugin's action name plus "Time"; a URL unknown to StatNameResolver
            // gives "undefinedTime".
            String timeKey = StatNameResolver.getInstance().getTimeKey(pluginUrl);
            data.put(timeKey, seconds);

            EventLogger.logRecord(EventLogger.Scope.UI, true, EventLogger.EventName.DURATION_PLUGIN.getString(), data);
        } catch (JSONException ignored) {
        }
    }

    public static long getSessionUpTime() {
        // While browsing, adds the wall-clock seconds since browseStart, clamped at 0, to the
        // completed sessions. For example, 600 stored plus 30 running gives 630.
        long upTime = sessionUpTime + (browsing ? Math.max(secondsBetween(browseStart, Calendar.getInstance()), 0) : 0);
        return upTime;
    }

    public static long getTotalUpTime() {
        // getSessionUpTime minus sessionUpTime is exactly the in-progress part, because completed
        // sessions are already in totalUpTime; only that part is added here.
        return totalUpTime + getSessionUpTime() - sessionUpTime;
    }

    private static long secondsBetween(Calendar start, Calendar end) {
        // A null start or end counts as zero seconds. Otherwise the millisecond difference is
        // truncated toward zero to whole seconds.
        if (start == null || end == null) return 0;

        return (end.getTimeInMillis() - start.getTimeInMillis()) / 1000;
    }
}
