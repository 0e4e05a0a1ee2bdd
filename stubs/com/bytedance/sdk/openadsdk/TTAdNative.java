/*
 * Stand-in for the Pangle (bytedance) ad SDK, which no registry serves: the ad loader and its
 * listeners.
 */
package com.bytedance.sdk.openadsdk;

import java.util.List;

public interface TTAdNative {
    void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout);

    void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener);

    void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener);

    interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    interface FeedAdListener {
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    interface NativeAdListener {
        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    interface BannerAdListener {
        void onBannerAdLoad(TTBannerAd ad);
    }

    interface InteractionAdListener {
        void onInteractionAdLoad(TTInteractionAd ad);
    }
}
