/*
 * Stand-in for the Umeng statistics SDK, which no registry serves. The statistics service is not
 * rebuilt: events, durations and page and session marks are accepted and sent nowhere.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public final class MobclickAgent {
    private MobclickAgent() {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }

    public static void onEventDuration(Context context, String eventId, long duration) {
    }

    public static void onEventDuration(Context context, String eventId, String label, long duration) {
    }

    public static void onEventDuration(Context context, String eventId, Map<String, String> attributes,
            long duration) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageEnd(String pageName) {
    }
}
