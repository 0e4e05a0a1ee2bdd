/*
 * Wraps an SDK splash ad and forwards view, type and countdown calls to it. Listeners are taken
 * only through the New setters, and their Csj listener types are passed to the SDK ad unchanged.
 */
package com.proxy.advert.csjads.splash;

import android.view.View;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.proxy.advert.csjads.CsjAppDownLoadListener;

public class CsjSplashAd implements TTSplashAd {

    private TTSplashAd ttSplashAd;

    public CsjSplashAd(TTSplashAd ttSplashAd) {
        this.ttSplashAd = ttSplashAd;
    }

    @Override
    public int getInteractionType() {
        return ttSplashAd.getInteractionType();
    }

    @Override
    public View getSplashView() {
        return ttSplashAd.getSplashView();
    }

    @Deprecated
    @Override
    public void setSplashInteractionListener(AdInteractionListener adInteractionListener) {
    }

    /**
     * Accepted by the SDK because CsjAdInteractionListener implements
     * TTSplashAd.AdInteractionListener.
     */
    public void setNewSplashInteractionListener(CsjAdInteractionListener adInteractionListener) {
        ttSplashAd.setSplashInteractionListener(adInteractionListener);
    }

    @Override
    public void setNotAllowSdkCountdown() {
        ttSplashAd.setNotAllowSdkCountdown();
    }

    @Deprecated
    @Override
    public void setDownloadListener(TTAppDownloadListener ttAppDownloadListener) {
    }

    /**
     * The CsjAppDownLoadListener goes directly to the SDK as its download listener.
     */
    public void setNewDownLoadListener(CsjAppDownLoadListener ttAppDownloadListener) {
        ttSplashAd.setDownloadListener(ttAppDownloadListener);
    }

    /**
     * Declares no methods of its own. Subclasses supply the SDK splash interaction callbacks, and
     * an instance can be given straight to setNewSplashInteractionListener.
     */
    public abstract static class CsjAdInteractionListener implements TTSplashAd.AdInteractionListener {
    }
}
