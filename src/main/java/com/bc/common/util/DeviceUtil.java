package com.bc.common.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

/**
 * Device state the ad library's screens ask for.
 */
public class DeviceUtil {
    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * An external app opened from a locked screen would stay behind the keyguard, so an activity
     * asks to dismiss it first.
     */
    public static boolean shouldPrepare(Context context) {
        return context instanceof Activity && isScreenLocked(context);
    }

    public static void prepare(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguard != null) {
                keyguard.requestDismissKeyguard(activity, null);
            }
        }
    }
}
