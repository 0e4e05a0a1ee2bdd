package com.proxy.advert.csjads.banner;

import com.bytedance.sdk.openadsdk.TTBannerAd;

/**
 * This is the listener type that CsjBannerAd.setNewBannerInteractionListener requires.
 */
public abstract class CsjBannerAd$CsjAdInteractionListener implements TTBannerAd.AdInteractionListener{

}
