/*
 * Stand-in for the Kuaishou ad SDK, which no registry serves: the ad loader. Callbacks
 * come on the main thread.
 */
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.List;

public class KsLoadManager {
    /** The SDK's code for a request that no ad fills. */
    static final int NO_AD = 40003;

    private final Handler handler = new Handler(Looper.getMainLooper());

    KsLoadManager() {
    }

    public void loadFeedAd(KsScene scene, final FeedAdListener listener) {
        final List<KsFeedAd> ads = KsAdSDK.take(KsFeedAd.class, scene.getAdNum());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ads.isEmpty()) {
                    listener.onError(NO_AD, "no ad");
                } else {
                    listener.onFeedAdLoad(ads);
                }
            }
        });
    }

    public void loadRewardVideoAd(KsScene scene, final RewardVideoAdListener listener) {
        final List<KsRewardVideoAd> ads = KsAdSDK.take(KsRewardVideoAd.class, 1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ads.isEmpty()) {
                    listener.onError(NO_AD, "no ad");
                } else {
                    listener.onRewardVideoAdLoad(ads);
                }
            }
        });
    }

    /** The content feed is the SDK's own screen: here an empty page. */
    public KsContentPage loadContentPage(KsScene scene) {
        return new KsContentPage();
    }

    public KsContentAllianceAd loadContentAllianceAd(KsScene scene) {
        return new KsContentAllianceAd() {
            private final Fragment fragment = new Fragment();

            @Override
            public Fragment getFragment() {
                return fragment;
            }
        };
    }

    public interface FeedAdListener {
        void onError(int code, String msg);

        void onFeedAdLoad(List<KsFeedAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
    }
}
