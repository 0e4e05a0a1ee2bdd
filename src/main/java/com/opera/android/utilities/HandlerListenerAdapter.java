package com.opera.android.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers a listener call on the main thread: dispatch() posts onDispatch(), cancel() drops a
 * call not yet delivered.
 */
public abstract class HandlerListenerAdapter {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            onDispatch();
        }
    };

    protected abstract void onDispatch();

    public void dispatch() {
        handler.post(dispatchRunnable);
    }

    public void cancel() {
        handler.removeCallbacks(dispatchRunnable);
    }
}
