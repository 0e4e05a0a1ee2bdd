/*
 * Adapts the SDK video-error callback: subclasses implement onNewVideoError, which receives the
 * SDK error's code and message copied into a GdtAdError.
 */
package com.proxy.advert.gdtads.information;

import com.proxy.advert.gdtads.GdtAdError;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.comm.util.AdError;

public abstract class GdtMediaListener implements MediaListener {
    public abstract void onNewVideoError(GdtAdError error);

    @Override
    public void onVideoError(AdError error) {
        onNewVideoError(new GdtAdError(error.getErrorCode(), error.getErrorMsg()));
    }
}
