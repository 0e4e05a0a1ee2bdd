package com.opera.android.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LimitedTasksTest {

    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static void ranAt(String key, long time) {
        SettingsManager.getInstance().setLong("limited_task_" + key + ".time", time);
    }

    @Test
    public void dailyLimitHoldsForTodayAndResetsTheNextDay() {
        DailyLimitedTasks tasks = DailyLimitedTasks.getInstance();
        assertTrue(tasks.canRun("prompt", 2));
        tasks.markRun("prompt", 1);
        assertTrue(tasks.canRun("prompt", 2));
        tasks.markRun("prompt", 1);
        assertFalse(tasks.canRun("prompt", 2));

        ranAt("prompt", TimeSpan.getStartOfTodayMillis() - 1);
        assertTrue(tasks.canRun("prompt", 2));
    }

    @Test
    public void sevenDayWindowCountsRunsOfTheLastSevenDays() {
        DaysLimitedTasks tasks = DaysLimitedTasks.getInstance().withinDays(7);
        tasks.markDone("notify");
        assertFalse(tasks.shouldRun("notify", 1));

        ranAt("notify", TimeSpan.getStartOfTodayMillis() - 3 * DAY);
        assertFalse(tasks.shouldRun("notify", 1));

        ranAt("notify", TimeSpan.getStartOfTodayMillis() - 7 * DAY);
        assertTrue(tasks.shouldRun("notify", 1));
    }
}
