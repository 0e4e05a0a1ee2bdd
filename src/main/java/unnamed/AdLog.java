/*
 * Logs ad messages at verbose level under the tag "ADS", formatted as "[tag] msg"; d just forwards
 * to log.
 */
package unnamed;

import android.util.Log;

public class AdLog {
    public static void log(String tag, String msg) {
        Log.v("ADS", String.format("[%s] %s", tag, msg));
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }
}
