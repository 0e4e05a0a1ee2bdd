/*
 * Stand-in for the Baidu statistics SDK, which no registry serves. The statistics service is not
 * rebuilt: the calls are accepted and send nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

import java.util.Map;

public final class StatService {
    private StatService() {
    }

    public static void setDebugOn(boolean debug) {
    }

    public static void autoTrace(Context context, boolean autoTrace, boolean autoTraceWebview) {
    }

    public static void setAppChannel(Context context, String channel, boolean withLastChannel) {
    }

    public static void start(Context context) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEvent(Context context, String eventId, String label, int count,
            Map<String, String> attributes) {
    }
}
