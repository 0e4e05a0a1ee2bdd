package com.bc.utils;

import android.os.Bundle;
import android.os.IBinder;

/**
 * Carries a callback binder inside intent extras, so a screen of the ad library can call back
 * into whoever started it.
 */
public class BundleUtil {
    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        bundle.putBinder(key, binder);
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        return bundle.getBinder(key);
    }
}
