/*
 * Static logging front end: each call except i forwards to the AdLog singleton, and crash and both
 * e overloads also write to Android Log once debug(true) has set the shared static flag. d and
 * both w overloads send to AdLog whatever the flag is, and i does nothing. The flag is
 * process-wide, so one caller switching it affects all logging.
 */
package com.mob.adsdk.utils;

import android.util.Log;

import com.mob.tools.proguard.ClassKeeper;
import com.mob.tools.proguard.PublicMemberKeeper;

public class MobAdLogger implements ClassKeeper, PublicMemberKeeper {
    private static final String LogTag = "mob_ad_logger : ";
    private static boolean debugEnabled = false;

    public static void crash(Throwable th) {
        if (debugEnabled) {
            Log.wtf(LogTag, th);
        }
        AdLog.getInstance().crash(th);
    }

    public static void d(String message) {
        boolean enabled = debugEnabled;
        AdLog.getInstance().d(LogTag + message);
    }

    public static void debug(boolean debug) {
        debugEnabled = debug;
    }

    public static void e(String errorMessage) {
        if (debugEnabled) {
            Log.e(LogTag, errorMessage);
        }
        AdLog.getInstance().e(LogTag + errorMessage);
    }

    /**
     * With debugging on, a null cause falls back to the message-only Log.e call.
     */
    public static void e(String errorMessage, Throwable cause) {
        if (debugEnabled) {
            if (cause == null) {
                Log.e(LogTag, errorMessage);
            } else {
                Log.e(LogTag, errorMessage, cause);
            }
        }
        // Only the cause is forwarded here, and errorMessage reaches Android Log alone.
        AdLog.getInstance().e(cause);
    }

    /**
     * Info messages reach neither Android Log nor AdLog.
     */
    public static void i(String message) {
    }

    public static boolean isDebugEnable() {
        return debugEnabled;
    }

    public static void w(String message) {
        boolean enabled = debugEnabled;
        AdLog.getInstance().w(LogTag + message);
    }

    /**
     * Only the throwable reaches AdLog, and message is dropped.
     */
    public static void w(String message, Throwable t) {
        boolean enabled = debugEnabled;
        AdLog.getInstance().w(t);
    }
}
