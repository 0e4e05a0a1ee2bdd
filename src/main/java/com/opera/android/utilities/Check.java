package com.opera.android.utilities;

import android.util.Log;

/**
 * Checks of the code's own assumptions. A failed check is logged with the stack that led to it
 * and the caller carries on: none of them throws.
 */
public final class Check {

    private static final String TAG = "Check";

    private static int failures;

    private Check() {
    }

    public static void fail() {
        fail("Check failed");
    }

    public static void fail(String message) {
        failures++;
        Log.e(TAG, String.valueOf(message), new Throwable());
    }

    /** As the app exits: logs how many checks failed during the run. */
    public static void onExit() {
        if (failures > 0) {
            Log.e(TAG, failures + " checks failed in this run");
            failures = 0;
        }
    }

    public static void ALWAYS_FALSE_DBG() {
        fail("Unreachable code reached");
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            fail();
        }
    }

    public static void assertFalse(boolean condition) {
        assertTrue(!condition);
    }

    public static void isTrue(boolean condition) {
        assertTrue(condition);
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            fail(message);
        }
    }

    public static void check(boolean condition) {
        assertTrue(condition);
    }

    public static void notNull(Object o) {
        if (o == null) {
            fail("Unexpected null");
        }
    }

    public static void assertNotNull(Object o) {
        notNull(o);
    }
}
