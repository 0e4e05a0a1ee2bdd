package unnamed;

import android.content.Context;

/**
 * Process-wide switches of the compression (turbo) engine and the loader of its native library.
 */
public class CompressionManager {
    public static boolean enabled;
    public static boolean imageEnabled;
    public static boolean externalEnabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * Loads lib<name>.so; false when the library is missing or can't be linked.
     */
    public static boolean loadLibrary(Context context, String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
