package com.opera.android.crashhandler;

import android.system.ErrnoException;
import android.system.Os;

/**
 * File mode helpers of the crash handler: the process umask and chmod of one path.
 */
public class AndroidNativeUtils {
    private AndroidNativeUtils() {
    }

    public static int setUmask(int mask) {
        return Os.umask(mask);
    }

    /**
     * Returns false when the mode cannot be changed.
     */
    public static boolean callChmod(String path, int mode) {
        try {
            Os.chmod(path, mode);
            return true;
        } catch (ErrnoException e) {
            return false;
        }
    }
}
