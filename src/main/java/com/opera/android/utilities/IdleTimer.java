package com.opera.android.utilities;

import android.os.Handler;

public abstract class IdleTimer {
    protected Handler handler;

    protected abstract void onActive();

    protected abstract void onIdle();

    /**
     * what 0 reaches onActive and what 1 reaches onIdle. handler must be set first.
     */
    final void sendMessage(int what) {
        this.handler.sendMessage(this.handler.obtainMessage(what));
    }
}
