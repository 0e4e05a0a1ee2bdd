/*
 * Wraps an SDK TTBannerAd, forwarding the view, interaction type and slide interval directly.
 * Listener, dislike and download settings go to the wrapped ad through the setNew and getNew
 * methods, which accept the Csj callback subtypes.
 */
package com.proxy.advert.csjads.banner;

import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.proxy.advert.csjads.CsjAdDislike;
import com.proxy.advert.csjads.CsjAppDownLoadListener;

public class CsjBannerAd implements TTBannerAd{

    private  TTBannerAd ttBannerAd;

    public CsjBannerAd(TTBannerAd ttBannerAd){
        this.ttBannerAd = ttBannerAd;
    }

    @Override
    public View getBannerView(){
        return ttBannerAd.getBannerView();
    }

    @Override
    public int getInteractionType(){
        return ttBannerAd.getInteractionType();
    }

    @Deprecated
    @Override
    public void setBannerInteractionListener(TTBannerAd.AdInteractionListener adInteractionListener){

    }

    /**
     * CsjAdInteractionListener is a TTBannerAd.AdInteractionListener, so it is passed to the
     * wrapped ad as is, without adaptation.
     */
    public void setNewBannerInteractionListener(CsjAdInteractionListener adInteractionListener){
        ttBannerAd.setBannerInteractionListener(adInteractionListener);
    }

    @Override
    public void setSlideIntervalTime(int i){
        ttBannerAd.setSlideIntervalTime(i);
    }

    @Deprecated
    @Override
    public void setShowDislikeIcon(TTAdDislike.DislikeInteractionCallback dislikeInteractionCallback){

    }

    /**
     * The dislike callback subtype from CsjAdDislike is handed straight to the wrapped ad's
     * setShowDislikeIcon.
     */
    public void setNewShowDislikeIcon(CsjAdDislike.CsjDislikeInteractionCallback dislikeInteractionCallback){
        ttBannerAd.setShowDislikeIcon(dislikeInteractionCallback);
    }

    @Deprecated
    @Override
    public TTAdDislike getDislikeDialog(TTAdDislike.DislikeInteractionCallback dislikeInteractionCallback){
        return null;
    }

    /**
     * Returns the SDK's TTAdDislike as is, not a CsjAdDislike wrapper; callers who want the
     * wrapper must build one themselves.
     */
    public TTAdDislike getNewDislikeDialog(CsjAdDislike.CsjDislikeInteractionCallback dislikeInteractionCallback){
        return ttBannerAd.getDislikeDialog(dislikeInteractionCallback);
    }

    @Deprecated
    @Override
    public void setDownloadListener(TTAppDownloadListener ttAppDownloadListener){

    }

    public void setNewDownloadListener(CsjAppDownLoadListener ttAppDownloadListener){
        ttBannerAd.setDownloadListener(ttAppDownloadListener);
    }

    public abstract static class CsjAdInteractionListener implements TTBannerAd.AdInteractionListener{

    }
}
