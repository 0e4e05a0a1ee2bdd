/*
 * Stand-in for the Kuaishou ad SDK, which no registry serves: its entry point. Loads end
 * in the SDK's error callback unless the run or test gave ads of the kind asked for with giveAds,
 * so the app's own no-fill path runs by default.
 */
package com.kwad.sdk.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class KsAdSDK {
    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();
    private static final List<Object> GIVEN = new ArrayList<Object>();
    private static volatile SdkConfig config;

    private KsAdSDK() {
    }

    public static boolean init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
        return true;
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }

    /** Ads (KsFeedAd, KsRewardVideoAd objects) that later loads hand out. */
    public static void giveAds(List<?> ads) {
        synchronized (GIVEN) {
            GIVEN.clear();
            GIVEN.addAll(ads);
        }
    }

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
