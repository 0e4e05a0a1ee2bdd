/*
 * Stand-in for the ValviNor mini-game SDK, which no registry serves. The games are the SDK's own
 * engine and are not rebuilt: opening a game reports that it did not open, so the app stays where
 * it is; the rewarded-video listener is kept for the SDK to call and is not called here.
 */
package com.valvinor.tinysdk;

import android.app.Activity;
import android.app.Application;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ValviNor {
    private static volatile String appId;
    private static volatile Function0<Unit> rewardedVideoListener;

    private ValviNor() {
    }

    public static void init(Application application, String appId) {
        ValviNor.appId = appId;
    }

    public static void setRewardedVideoListener(Function0<Unit> listener) {
        rewardedVideoListener = listener;
    }

    public static void openStarGame(Activity activity, String params, Function1<Boolean, Unit> callback) {
        if (callback != null) {
            callback.invoke(Boolean.FALSE);
        }
    }
}
