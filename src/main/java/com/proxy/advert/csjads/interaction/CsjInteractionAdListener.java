/*
 * Receives the SDK's interaction-ad load callback and wraps the loaded ad in a new
 * CsjInteractionAd. It then passes the wrapper to onNewInteractionAdLoad, which subclasses
 * implement.
 */
package com.proxy.advert.csjads.interaction;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTInteractionAd;

public abstract class CsjInteractionAdListener implements TTAdNative.InteractionAdListener {

    @Override
    public void onInteractionAdLoad(TTInteractionAd ttInteractionAd) {
        onNewInteractionAdLoad(new CsjInteractionAd(ttInteractionAd));
    }

    public abstract void onNewInteractionAdLoad(CsjInteractionAd csjInteractionAd);
}
