package com.opera.android.utilities;

import android.app.Application;
import android.content.Context;

/**
 * Which of the app's processes the code runs in.
 */
public final class ProcessUtils {

    private ProcessUtils() {
    }

    public static String getCurrentProcessName() {
        return Application.getProcessName();
    }

    /**
     * Whether this is the app's main process, the one named as its package.
     */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getCurrentProcessName());
    }
}
