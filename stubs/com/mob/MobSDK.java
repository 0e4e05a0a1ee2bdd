/*
 * Stand-in for the MobTech tools library (com.mob), which no registry serves: the SDK's initialisation,
 * which keeps the application context.
 */
package com.mob;

import android.content.Context;

public final class MobSDK {
    private static volatile Context context;
    private static volatile String appKey;

    private MobSDK() {
    }

    public static void init(Context context, String appKey, String appSecret) {
        MobSDK.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        MobSDK.appKey = appKey;
    }

    public static Context getContext() {
        return context;
    }
}
