package com.opera.base;

/**
 * Runs work later on the UI thread.
 */
public final class Scheduler {

    private Scheduler() {
    }

    public static void post(Runnable r) {
        ThreadUtils.postOnUiThread(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        ThreadUtils.postOnUiThreadDelayed(r, delayMillis);
    }
}
