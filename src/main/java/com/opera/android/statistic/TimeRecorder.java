/*
 * Static tracker of browsing time. A startSession/endSession pair measures one session in whole
 * seconds. endSession adds the time to the in-memory sessionAccumulated and to "total_up_time" in
 * settings, and posts it as a DURATION_BROWSE_MODE event keyed by start date and mode.
 * startNightDay/endNightDay report time in night or day mode the same way. An end call without a
 * matching start only trips an assert. The getters include the session still running.
 */
package com.opera.android.statistic;

import com.opera.android.settings.SettingsManager;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeRecorder {

    /**
     * Null when no session is running; endSession clears it on every path past the null check.
     */
    private static Calendar sessionStart;

    private static boolean turboMode;
    private static Calendar nightStart;
    private static boolean nightMode;

    /**
     * Seconds summed over the sessions ended in this process.
     */
    private static long sessionAccumulated = 0;
    private static long totalUpTime;

    static {
        // Loaded once when the class is initialized; endSession keeps settings in step.
        totalUpTime = SettingsManager.getInstance().getLong("total_up_time");
    }

    /**
     * Whole seconds, truncated by integer division. The result is negative if B is earlier than A,
     * for example after the clock was set back.
     */
    private static long elapsedSeconds(Calendar calendarA, Calendar calendarB) {
        return (calendarB.getTimeInMillis() - calendarA.getTimeInMillis()) / 1000;
    }

    public static void startSession() {
        sessionStart = Calendar.getInstance();
        // The mode is read once, so a session is attributed entirely to the mode active at its
        // start.
        turboMode = SettingsManager.getInstance().getBoolean("compression");
    }

    public static void endSession() {
        if (sessionStart == null) {
            assert false;
            return;
        }

        Calendar end = Calendar.getInstance();
        int elapsed = (int) elapsedSeconds(sessionStart, end);
        // Rejects zero or negative lengths and anything over 3 × 24 × 60 × 60 = 259200 seconds.
        // Such a session is dropped without touching any total.
        if (elapsed <= 0 || elapsed > 3 * 24 * 60 * 60) {
            sessionStart = null;
            return;
        }

        sessionAccumulated += elapsed;
        totalUpTime += elapsed;
        SettingsManager.getInstance().setLong("total_up_time", totalUpTime);

        try {
            JSONObject event = new JSONObject();
            // Calendar months start at 0, so 1 is added; the result is a key like year-month-day
            // with a zero-padded month and day, then "-turbo" or "-normal".
            String key = String.format(Locale.US, "%d-%02d-%02d", sessionStart.get(Calendar.YEAR),
                    sessionStart.get(Calendar.MONTH) + 1, sessionStart.get(Calendar.DAY_OF_MONTH));
            key += "-" + (turboMode ? "turbo" : "normal");
            event.put(key, elapsed);
            EventLogger.postEvent(EventLogger.Scope.UI, true,
                    EventLogger.Name.DURATION_BROWSE_MODE.getValue(), event);
            String eventName = EventLogger.Name.DURATION_BROWSE_MODE.getValue();
            String label = (turboMode ? "turbo" : "normal");
            // Seconds become milliseconds, for example 90 s gives 90000.
            long miliseconds = elapsed * 1000L;
            EventLogger.logDuration(eventName, label, miliseconds);
            // event and event duration
        } catch (JSONException e) {
            // won't happen
        }
        sessionStart = null;
    }

    public static void startNightDay() {
        nightStart = Calendar.getInstance();
        nightMode = SettingsManager.getInstance().getBoolean("night_mode");
    }

    public static void endNightDay() {
        if (nightStart == null) {
            assert false;
            return;
        }

        Calendar end = Calendar.getInstance();
        // There is no range check here, and nightStart is not cleared, so repeated calls measure
        // from the same start.
        long elapsed = elapsedSeconds(nightStart, end);

        try {
            JSONObject event = new JSONObject();
            String key = String.format(Locale.US, "%d-%02d-%02d", nightStart.get(Calendar.YEAR),
                    nightStart.get(Calendar.MONTH) + 1, nightStart.get(Calendar.DAY_OF_MONTH));
            key += "-" + (nightMode ? "night" : "day");
            event.put(key, (int) elapsed);
            EventLogger.postEvent(EventLogger.Scope.UI, true,
                    EventLogger.Name.DURATION_NIGHT_DAY.getValue(), event);
        } catch (JSONException e) {
            // won't happen
        }
    }

    public static long getSessionDuration() {
        // With no session in progress only the accumulated value is returned. A negative elapsed
        // time counts as 0.
        if (sessionStart == null) {
            return sessionAccumulated;
        }
        return sessionAccumulated + Math.max(elapsedSeconds(sessionStart, Calendar.getInstance()), 0);
    }

    public static long getTotalUpTime() {
        // totalUpTime already holds the ended sessions, so subtracting sessionAccumulated leaves
        // only the running session to add. Example: total 1000, accumulated 100, 30 s running
        // gives 1000 + 130 - 100 = 1030.
        return totalUpTime + getSessionDuration() - sessionAccumulated;
    }

}
