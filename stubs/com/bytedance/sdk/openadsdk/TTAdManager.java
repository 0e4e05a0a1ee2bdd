/*
 * Stand-in for the Pangle (bytedance) ad SDK, which no registry serves: the manager that makes
 * the ad loaders.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class TTAdManager {
    /** The SDK's code for a request that no ad fills. */
    static final int NO_AD = 20001;

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void loadSplashAd(AdSlot adSlot, final SplashAdListener listener, int timeout) {
                final List<TTSplashAd> ads = TTAdSdk.take(TTSplashAd.class, 1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ads.isEmpty()) {
                            listener.onError(NO_AD, "no ad");
                        } else {
                            listener.onSplashAdLoad(ads.get(0));
                        }
                    }
                });
            }

            @Override
            public void loadNativeExpressAd(AdSlot adSlot, final NativeExpressAdListener listener) {
                final List<TTNativeExpressAd> ads = TTAdSdk.take(TTNativeExpressAd.class, adSlot.getAdCount());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ads.isEmpty()) {
                            listener.onError(NO_AD, "no ad");
                        } else {
                            listener.onNativeExpressAdLoad(ads);
                        }
                    }
                });
            }

            @Override
            public void loadRewardVideoAd(AdSlot adSlot, final RewardVideoAdListener listener) {
                final List<TTRewardVideoAd> ads = TTAdSdk.take(TTRewardVideoAd.class, 1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ads.isEmpty()) {
                            listener.onError(NO_AD, "no ad");
                        } else {
                            listener.onRewardVideoAdLoad(ads.get(0));
                            listener.onRewardVideoCached();
                        }
                    }
                });
            }
        };
    }
}
