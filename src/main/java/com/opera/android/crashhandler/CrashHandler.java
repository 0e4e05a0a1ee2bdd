package com.opera.android.crashhandler;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records that the app crashed, so the next start can report it. A Java crash is recorded by the
 * uncaught-exception handler that crashHandlerInit installs; a native crash is recorded by the
 * native crash library, which loadLibrary loads when the app ships it.
 */
public class CrashHandler {
    private static final String PREFS = "crashhandler";
    private static final String JAVA_CRASH = "java_crash";
    private static final String JAVA_CRASH_REPORTED = "java_crash_reported";
    private static final String NATIVE_CRASH = "native_crash";
    private static final String NATIVE_CRASH_REPORTED = "native_crash_reported";

    private static final String JAVA_CRASH_EXTRAS = "java_crash_extras";

    /** Supplies the text stored with a Java crash. */
    public interface ExtrasProvider {
        String getExtras();
    }

    private static volatile ExtrasProvider sExtrasProvider;
    private static boolean sJavaCrash;
    private static boolean sJavaCrashReported;
    private static boolean sNativeCrash;
    private static boolean sNativeCrashReported;

    private CrashHandler() {
    }

    public static void loadLibrary() {
        System.loadLibrary("crashhandler");
    }

    /**
     * Reads and clears what the last run recorded, then installs the handler for this run.
     */
    public static void crashHandlerInit(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sJavaCrash = prefs.getBoolean(JAVA_CRASH, false);
        sJavaCrashReported = prefs.getBoolean(JAVA_CRASH_REPORTED, false);
        sNativeCrash = prefs.getBoolean(NATIVE_CRASH, false);
        sNativeCrashReported = prefs.getBoolean(NATIVE_CRASH_REPORTED, false);
        prefs.edit().clear().commit();

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                ExtrasProvider extras = sExtrasProvider;
                prefs.edit().putBoolean(JAVA_CRASH, true)
                        .putString(JAVA_CRASH_EXTRAS, extras != null ? extras.getExtras() : "")
                        .commit();
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static void setExtrasProvider(ExtrasProvider provider) {
        sExtrasProvider = provider;
    }

    public static boolean didJavaCrashOccur(Context context) {
        return sJavaCrash;
    }

    public static boolean didJavaCrashReported(Context context) {
        return sJavaCrashReported;
    }

    public static boolean didNativeCrashOccur(Context context) {
        return sNativeCrash;
    }

    public static boolean didNativeCrashReported(Context context) {
        return sNativeCrashReported;
    }
}
