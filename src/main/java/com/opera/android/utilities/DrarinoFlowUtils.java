/*
 * Decides when to show data-usage reminders, each identified by a type number passed to
 * DrarinoFlowViewHelper.a, and limits each reminder to once per month by storing a year-month key
 * under its settings key. init creates the single instance, which always registers the check
 * handler. It registers a tab handler and a 10-second delayed runnable on the main looper only if
 * the load reminder is still due this month. The count of completed loads drives the month-mid,
 * month-end and usage-threshold checks, and the nested event handlers write the shared static
 * fields.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.browser.Tab;
import com.opera.android.marketing.DataUsageManager;
import com.opera.android.settings.SettingsManager;

import java.util.Calendar;
import java.util.Locale;

public class DrarinoFlowUtils {
    static boolean appReady;
    private static DrarinoFlowUtils instance;
    /**
     * Counted loads since startup; the checks compare it with exact values, so they run only at
     * the fifth and tenth loads.
     */
    static int loadCount;
    /**
     * Computed on first use and never refreshed, so it keeps the month in which it was first
     * computed for the rest of the process.
     */
    private static String currentMonth;
    static boolean onWifi;
    /**
     * Set once the load reminder has been shown; shouldRemind stays false after that.
     */
    private static boolean finished;
    private Runnable checkRunnable;
    private Handler handler;
    private DrarinoFlowUtils$TabEventHandler tabEventHandler;

    /**
     * When the load reminder is not due, checkRunnable, tabEventHandler and the tab events stay
     * unset, and only the check handler runs.
     */
    private DrarinoFlowUtils() {
        EventDispatcher.register(new DrarinoFlowUtils$CheckEventHandler(this), EventDispatcher.Group.Main);
        this.handler = new Handler(Looper.getMainLooper());
        if (isReminderDue("remind_month_load")) {
            this.checkRunnable = new DrarinoFlowUtils$1(this);
            this.tabEventHandler = new DrarinoFlowUtils$TabEventHandler(this);
            EventDispatcher.register(this.tabEventHandler, EventDispatcher.Group.Main);
        }
    }

    public static void init() {
        instance = new DrarinoFlowUtils();
    }

    static void access$1200(DrarinoFlowUtils utils, Tab tab) {
        utils.onTabNavigated(tab);
    }

    static boolean access$1300(DrarinoFlowUtils utils, String key) {
        return utils.isReminderDue(key);
    }

    static void access$1700(DrarinoFlowUtils utils, Tab tab) {
        utils.onTabLoaded(tab);
    }

    static void access$1800(DrarinoFlowUtils utils, String key) {
        utils.markReminded(key);
    }

    static void access$2100(DrarinoFlowUtils utils, Tab tab) {
        utils.onTabRemoved(tab);
    }

    private static long getUsedDataBytes() {
        DataUsageManager manager = DataUsageManager.a();
        return manager.f() - manager.e();
    }

    private static long getStoredThreshold() {
        return SettingsManager.getInstance().d("flow_threshold");
    }

    private static void saveThreshold(long threshold) {
        SettingsManager.getInstance().a("flow_threshold", threshold);
    }

    // Finds the first step (in MB) at or above the used amount; the level is the index of that step.
    private static DrarinoFlowUtils$ThresholdInfo computeThreshold(long usedBytes) {
        int level = 0;
        long usedMB = usedBytes >> 20;
        long mb = 0;
        int step = 0;
        // Steps run 10, 60, 160, 310 MB and on via (s+1)*s*25+10 up to step 9 (2260 MB), then grow
        // by 500 MB. E.g. 100 MB used: mb goes 10, 60, 160 and the loop stops, giving 160 MB at
        // level 2. At 10 MB or less the level is 0.
        while (usedMB > mb) {
            mb = step < 10 ? (long) ((step + 1) * step * 25 + 10) : 500 + mb;
            level = step;
            step++;
        }
        return new DrarinoFlowUtils$ThresholdInfo(mb << 20, level);
    }

    private void checkThreshold(long usedBytes) {
        // Acts only once usage passes the stored threshold; saving the next step means the
        // following check needs usage to pass that higher step.
        if (getStoredThreshold() < usedBytes && isReminderDue("remind_threshold")) {
            DrarinoFlowUtils$ThresholdInfo newThreshold = computeThreshold(usedBytes);
            saveThreshold(newThreshold.threshold);
            // At level 0 the threshold is raised silently and the month is not marked.
            if (newThreshold.level > 0) {
                DrarinoFlowViewHelper.a = usedBytes;
                DrarinoFlowViewHelper.a(2);
                markReminded("remind_threshold");
            }
        }
    }

    private boolean isReminderDue(String key) {
        // Due when the stored value sorts before the current year-month key; with a four-digit
        // year and a two-digit month, string order matches month order.
        return SettingsManager.getInstance().e(key).compareTo(getCurrentMonthKey()) < 0;
    }

    private void markReminded(String key) {
        SettingsManager.getInstance().a(key, getCurrentMonthKey());
    }

    private void cancelDelayedCheck() {
        this.handler.removeCallbacks(this.checkRunnable);
    }

    /**
     * Posts the check 10 seconds ahead; if the tracked tab finishes loading or is removed first,
     * onTabRemoved cancels it.
     */
    private void scheduleDelayedCheck() {
        this.handler.postDelayed(this.checkRunnable, 10000);
    }

    static boolean isCompressionEnabled() {
        return SettingsManager.getInstance().b("compression");
    }

    private static boolean shouldRemind() {
        // Reminders go out only while the load reminder has not finished, compression is off and
        // the network counts as mobile.
        return (finished || isCompressionEnabled() || !isOnMobileNetwork()) ? false : true;
    }

    private static boolean isOnMobileNetwork() {
        boolean mobile = false;
        Context context = SystemUtil.b();
        if (DeviceInfoUtils.H(context)) {
            int networkType = DeviceInfoUtils.E(context);
            if (networkType == 1 || networkType == 2 || networkType == 4) {
                mobile = true;
            }
        }
        return mobile;
    }

    /**
     * A finished load is handled like a removal: both cancel the pending check, so reminder type 1
     * appears only when a load stays unfinished for 10 seconds.
     */
    private void onTabLoaded(Tab tab) {
        onTabRemoved(tab);
    }

    private void onTabNavigated(Tab tab) {
        if (shouldRemind()) {
            scheduleDelayedCheck();
        }
    }

    private void onTabRemoved(Tab tab) {
        if (shouldRemind()) {
            cancelDelayedCheck();
        }
    }

    /**
     * Runs on the main looper after the delay and shows reminder type 1 at most once per process,
     * because finishLoadReminder sets finished.
     */
    final void onDelayedCheck() {
        if (shouldRemind()) {
            DrarinoFlowViewHelper.a(1);
            finishLoadReminder();
        }
    }

    /**
     * Cancels before nulling the handler, because cancelDelayedCheck uses it, and unregisters the
     * tab handler so no further events try to schedule on it. Marking the month stops the
     * constructor from arming the reminder again on a later start in the same month.
     */
    private void finishLoadReminder() {
        cancelDelayedCheck();
        this.checkRunnable = null;
        this.handler = null;
        EventDispatcher.unregister(this.tabEventHandler);
        this.tabEventHandler = null;
        finished = true;
        markReminded("remind_month_load");
    }

    final void checkMonthlyReminder() {
        // Runs only at exactly the fifth counted load, with compression off and DeviceInfoUtils.H
        // true.
        if (loadCount == 5 && !isCompressionEnabled()) {
            if (DeviceInfoUtils.H(SystemUtil.b())) {
                remindForMonth();
            }
        }
    }

    final void checkThresholdReminder() {
        // Runs only at exactly the tenth counted load.
        if (loadCount == 10) {
            checkThreshold(getUsedDataBytes());
        }
    }

    private void remindForMonth() {
        Calendar calendar = Calendar.getInstance();
        // Calendar field 5 is DAY_OF_MONTH. Days 18 to 24 give the mid-month reminder, type 4.
        // Otherwise a day exactly two before the month's last gives type 5, e.g. day 28 of a
        // 30-day month. Any other day leaves the key null and shows nothing.
        int day = calendar.get(5);
        int reminderType;
        String reminderKey = null;
        if (day < 18 || day > 24) {
            if (calendar.getActualMaximum(5) - day == 2) {
                reminderKey = "remind_month_end";
                reminderType = 5;
            } else {
                reminderType = 0;
            }
        } else {
            reminderKey = "remind_month_mid";
            reminderType = 4;
        }
        if (reminderKey != null && isReminderDue(reminderKey)) {
            DrarinoFlowViewHelper.a(reminderType);
            markReminded(reminderKey);
        }
    }

    private String getCurrentMonthKey() {
        if (currentMonth == null) {
            Calendar calendar = Calendar.getInstance();
            // Fields 1 and 2 are YEAR and MONTH; Calendar counts months from 0, so January gives
            // the year followed by 00.
            currentMonth = String.format(Locale.US, "%4d%02d", new Object[]{Integer.valueOf(calendar.get(1)), Integer.valueOf(calendar.get(2))});
        }
        return currentMonth;
    }
}
