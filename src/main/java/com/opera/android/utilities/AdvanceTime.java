package com.opera.android.utilities;

import android.os.SystemClock;

/**
 * A wall clock that only moves forward: the wall time at init, advanced by the time elapsed since
 * then, so that a change of the device clock does not move it.
 */
public final class AdvanceTime {
    private static long baseWallTime;
    private static long baseElapsedTime;
    private static boolean initialized;

    private AdvanceTime() {
    }

    public static synchronized void init() {
        baseWallTime = System.currentTimeMillis();
        baseElapsedTime = SystemClock.elapsedRealtime();
        initialized = true;
    }

    /** Milliseconds since the epoch; the device clock until init has run. */
    public static synchronized long currentTimeMillis() {
        if (!initialized) {
            return System.currentTimeMillis();
        }
        return baseWallTime + (SystemClock.elapsedRealtime() - baseElapsedTime);
    }
}
