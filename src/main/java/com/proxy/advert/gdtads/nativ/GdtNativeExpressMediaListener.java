package com.proxy.advert.gdtads.nativ;

import com.proxy.advert.gdtads.GdtAdError;

/**
 * Video events of an express ad view, as GdtNativeExpressADView forwards them.
 */
public interface GdtNativeExpressMediaListener {
    void onVideoComplete(GdtNativeExpressADView view);

    void onVideoError(GdtNativeExpressADView view, GdtAdError error);

    void onVideoInit(GdtNativeExpressADView view);

    void onVideoLoading(GdtNativeExpressADView view);

    void onVideoPageClose(GdtNativeExpressADView view);

    void onVideoPageOpen(GdtNativeExpressADView view);

    void onVideoPause(GdtNativeExpressADView view);

    void onVideoReady(GdtNativeExpressADView view, long videoDuration);

    void onVideoStart(GdtNativeExpressADView view);
}
