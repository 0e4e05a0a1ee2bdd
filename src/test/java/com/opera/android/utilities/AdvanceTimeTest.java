package com.opera.android.utilities;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdvanceTimeTest {

    @Test
    public void onlyElapsedTimeMovesItAfterInit() {
        AdvanceTime.init();
        long start = AdvanceTime.currentTimeMillis();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        assertEquals(start + 90000, AdvanceTime.currentTimeMillis());
    }
}
