/*
 * Stand-in for the Umeng push SDK, which no registry serves. The push service is not rebuilt:
 * starting it registers nothing and no message arrives from it.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }
}
