package com.bc.common.util;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Device state the ad library's screens ask for.
 */
public class DeviceUtil {
    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }
}
