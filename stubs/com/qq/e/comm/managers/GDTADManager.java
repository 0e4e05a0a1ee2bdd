/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: its initialisation. It
 * records the app id; there is no ad server behind it.
 */
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {
    private static final GDTADManager INSTANCE = new GDTADManager();

    private volatile String appId;

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public boolean initWith(Context context, String appId) {
        this.appId = appId;
        return appId != null && appId.length() > 0;
    }
}
