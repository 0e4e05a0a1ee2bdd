/*
 * Wraps an SDK interaction ad and forwards type lookup and display to it. Listeners are taken
 * through the New setters, so callers pass this project's listener types, and those listeners go
 * to the SDK ad unchanged.
 */
package com.proxy.advert.csjads.interaction;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.proxy.advert.csjads.CsjAppDownLoadListener;

public class CsjInteractionAd implements TTInteractionAd {

    private TTInteractionAd ttInteractionAd;

    public CsjInteractionAd(TTInteractionAd ttInteractionAd) {
        this.ttInteractionAd = ttInteractionAd;
    }

    @Override
    public int getInteractionType() {
        return ttInteractionAd.getInteractionType();
    }

    @Deprecated
    @Override
    public void setAdInteractionListener(AdInteractionListener adInteractionListener) {
    }

    /**
     * The listener class below implements the SDK AdInteractionListener, so the SDK ad accepts it
     * directly.
     */
    public void setNewAdInteractionListener(CsjAdInteractionListener listener) {
        ttInteractionAd.setAdInteractionListener(listener);
    }

    @Deprecated
    @Override
    public void setDownloadListener(TTAppDownloadListener ttAppDownloadListener) {
    }

    public void setNewDownloadListener(CsjAppDownLoadListener ttAppDownloadListener) {
        ttInteractionAd.setDownloadListener(ttAppDownloadListener);
    }

    @Override
    public void showInteractionAd(Activity activity) {
        ttInteractionAd.showInteractionAd(activity);
    }

    /**
     * Adds no methods, so subclasses implement the SDK interaction callbacks themselves.
     */
    public abstract static class CsjAdInteractionListener implements TTInteractionAd.AdInteractionListener {
    }
}
