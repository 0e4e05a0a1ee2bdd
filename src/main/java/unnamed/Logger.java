/*
 * Writes messages to Android's log under one fixed tag, each prefixed with its module name in
 * brackets. Nothing is logged until setEnabled(true) is called; until then every call does
 * nothing.
 */
package unnamed;

import android.util.Log;

public class Logger {
    private static boolean enabled;

    public static void setEnabled(boolean debugEnabled) {
        enabled = debugEnabled;
    }

    public static void error(String module, String errorInfo) {
        if (enabled) {
            // Example: error("HttpUtils", "x") logs "[HttpUtils] x".
            Log.e("BXB_SDK", String.format("[%s] %s", module, errorInfo));
        }
    }

    public static void warn(String module, String warnInfo) {
        if (enabled) {
            Log.w("BXB_SDK", String.format("[%s] %s", module, warnInfo));
        }
    }

    public static void debug(String module, String debugInfo) {
        if (enabled) {
            Log.d("BXB_SDK", String.format("[%s] %s", module, debugInfo));
        }
    }
}
