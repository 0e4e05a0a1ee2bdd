/*
 * Stand-in for the keep-alive library's restarter in its watcher process. Restarting killed
 * processes is not rebuilt: init only records that the watcher process has started.
 */
package com.opera.android.autorestart;

import android.content.Context;

public class AutoRestartManager {
    private static Context watcherContext;

    public static void init(Context context) {
        watcherContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return watcherContext != null;
    }
}
