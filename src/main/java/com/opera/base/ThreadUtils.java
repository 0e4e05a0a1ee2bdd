package com.opera.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the UI (main looper) thread or on a background thread, and checks which thread
 * the caller is on.
 */
public final class ThreadUtils {

    private static Handler uiHandler;
    private static ExecutorService background;

    private ThreadUtils() {
    }

    private static synchronized Handler uiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    public static boolean isUiThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void assertOnUiThread() {
        if (!isUiThread()) {
            throw new IllegalStateException("Must be called on the UI thread");
        }
    }

    public static void assertNotOnUiThread() {
        if (isUiThread()) {
            throw new IllegalStateException("Must not be called on the UI thread");
        }
    }

    public static void checkOnMainThread() {
        assertOnUiThread();
    }

    public static void postOnUiThread(Runnable r) {
        uiHandler().post(r);
    }

    public static void post(Runnable r) {
        postOnUiThread(r);
    }

    public static void postOnUiThreadDelayed(Runnable r, long delayMillis) {
        uiHandler().postDelayed(r, delayMillis);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        postOnUiThreadDelayed(r, delayMillis);
    }

    /**
     * Runs r now when on the UI thread, else posts it there.
     */
    public static void runOnUiThread(Runnable r) {
        if (isUiThread()) {
            r.run();
        } else {
            postOnUiThread(r);
        }
    }

    public static void removeCallbacks(Runnable r) {
        uiHandler().removeCallbacks(r);
    }

    public static synchronized void runInBackground(Runnable r) {
        if (background == null) {
            background = Executors.newCachedThreadPool();
        }
        background.execute(r);
    }

    public static void postOnBackgroundThread(Runnable r) {
        runInBackground(r);
    }

    /**
     * Runs r in the background on a thread named tag while r runs.
     */
    public static void postOnBackgroundThread(final Runnable r, final String tag) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                String name = thread.getName();
                thread.setName(tag);
                try {
                    r.run();
                } finally {
                    thread.setName(name);
                }
            }
        });
    }
}
