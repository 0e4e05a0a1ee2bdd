package com.proxy.advert.csjads.information;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;

/**
 * Every SDK callback wraps the ad in a new CsjFeedAd, so two events for one ad give different
 * CsjFeedAd objects.
 */
public abstract class CsjFeedAd$CsjVideoAdListener implements TTFeedAd.VideoAdListener{

    @Deprecated
    @Override
    public void onVideoLoad(TTFeedAd ttFeedAd){
        onNewVideoLoad(new CsjFeedAd(ttFeedAd));

    }

    public abstract void onNewVideoLoad(CsjFeedAd csjFeedAd);

    @Deprecated
    @Override
    public void onVideoAdStartPlay(TTFeedAd ttFeedAd){
        onNewVideoAdStartPlay(new CsjFeedAd(ttFeedAd));

    }

    public abstract void onNewVideoAdStartPlay(CsjFeedAd csjFeedAd);

    @Deprecated
    @Override
    public void onVideoAdPaused(TTFeedAd ttFeedAd){
        onNewVideoAdPaused(new CsjFeedAd(ttFeedAd));

    }

    public abstract void onNewVideoAdPaused(CsjFeedAd csjFeedAd);

    @Deprecated
    @Override
    public void onVideoAdContinuePlay(TTFeedAd ttFeedAd){
        onNewVideoAdContinuePlay(new CsjFeedAd(ttFeedAd));

    }

    public abstract void onNewVideoAdContinuePlay(CsjFeedAd csjFeedAd);

}
