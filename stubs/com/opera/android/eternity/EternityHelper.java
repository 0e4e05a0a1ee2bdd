/*
 * Stand-in for the process keep-alive library. Its native watcher processes are not rebuilt: init
 * keeps the configuration and starts the main service that the configuration names.
 */
package com.opera.android.eternity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class EternityHelper {
    private static final EternityHelper instance = new EternityHelper();

    private Config config;

    public static EternityHelper getInstance() {
        return instance;
    }

    public void init(Context context, Config config) {
        this.config = config;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), config.mainService));
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // The service may not be started from the background; the library then waits.
        }
    }

    public Config getConfig() {
        return config;
    }
}
