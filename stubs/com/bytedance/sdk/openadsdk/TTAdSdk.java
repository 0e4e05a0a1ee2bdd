/*
 * Stand-in for the Pangle (bytedance) ad SDK, which no registry serves: its entry point. Loads end
 * in the SDK's error callback unless the run or test gave ads of the kind asked for with giveAds,
 * so the app's own no-fill path runs by default.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();
    private static final List<Object> GIVEN = new ArrayList<Object>();
    private static volatile TTAdConfig config;

    private TTAdSdk() {
    }

    public static TTAdManager init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        return MANAGER;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    /** Ads (TTNativeExpressAd, TTRewardVideoAd, TTSplashAd objects) that later loads hand out. */
    public static void giveAds(List<?> ads) {
        synchronized (GIVEN) {
            GIVEN.clear();
            GIVEN.addAll(ads);
        }
    }

    /** Takes up to max given ads of the type; empty when none was given. */
    static <T> List<T> take(Class<T> type, int max) {
        List<T> taken = new ArrayList<T>();
        synchronized (GIVEN) {
            for (int i = 0; i < GIVEN.size() && taken.size() < max; ) {
                if (type.isInstance(GIVEN.get(i))) {
                    taken.add(type.cast(GIVEN.remove(i)));
                } else {
                    i++;
                }
            }
        }
        return taken;
    }
}
