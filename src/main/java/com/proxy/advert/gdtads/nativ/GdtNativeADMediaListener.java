package com.proxy.advert.gdtads.nativ;

import com.proxy.advert.gdtads.GdtAdError;

/**
 * Video events of a bound native ad, as GdtNativeUnifiedADData forwards them.
 */
public interface GdtNativeADMediaListener {
    void onVideoClicked();

    void onVideoCompleted();

    void onVideoError(GdtAdError error);

    void onVideoInit();

    void onVideoLoaded(int videoDuration);

    void onVideoLoading();

    void onVideoPause();

    void onVideoReady();

    void onVideoResume();

    void onVideoStart();

    void onVideoStop();
}
