/*
 * Stand-in for the MobTech tools library (com.mob), which no registry serves: runs a callback with a
 * message on the main thread.
 */
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class UIHandler {
    private UIHandler() {
    }

    public static boolean sendEmptyMessage(int what, final Handler.Callback callback) {
        Handler handler = new Handler(Looper.getMainLooper(), callback);
        return handler.sendEmptyMessage(what);
    }
}
