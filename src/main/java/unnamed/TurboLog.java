package unnamed;

import android.util.Log;

/**
 * Log of the compression (turbo) service.
 */
public class TurboLog {
    public static void log(String message) {
        Log.w("Turbo", message);
    }
}
