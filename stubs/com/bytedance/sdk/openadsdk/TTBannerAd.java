/*
 * Stand-in for the Pangle (bytedance) ad SDK, which no registry serves: a banner ad.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTBannerAd {
    View getBannerView();

    int getInteractionType();

    void setBannerInteractionListener(AdInteractionListener listener);

    void setSlideIntervalTime(int interval);

    void setShowDislikeIcon(TTAdDislike.DislikeInteractionCallback callback);

    TTAdDislike getDislikeDialog(TTAdDislike.DislikeInteractionCallback callback);

    void setDownloadListener(TTAppDownloadListener listener);

    interface AdInteractionListener {
    }
}
