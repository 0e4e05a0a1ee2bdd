/*
 * Wraps an SDK TTAdDislike dialog and forwards both calls to it, adding a setter that accepts only
 * the CsjDislikeInteractionCallback subtype.
 */
package com.proxy.advert.csjads;

import com.bytedance.sdk.openadsdk.TTAdDislike;

/**
 * 包装TTAdDislike的不感兴趣弹窗
 */
public class CsjAdDislike implements TTAdDislike {

    private TTAdDislike ttAdDislike;

    public CsjAdDislike(TTAdDislike ttAdDislike){
        this.ttAdDislike = ttAdDislike;
    }

    @Deprecated
    @Override
    public void setDislikeInteractionCallback(TTAdDislike.DislikeInteractionCallback dislikeInteractionCallback) {
        ttAdDislike.setDislikeInteractionCallback(dislikeInteractionCallback);
    }

    /**
     * Routes through the deprecated override, so the callback still reaches the wrapped dialog;
     * the narrower parameter type is the only difference.
     */
    public void setNewDislikeInteractionCallback(CsjDislikeInteractionCallback csjDislikeInteractionCallback){
        setDislikeInteractionCallback(csjDislikeInteractionCallback);
    }

    @Override
    public void showDislikeDialog() {
        ttAdDislike.showDislikeDialog();
    }

    public abstract static class CsjDislikeInteractionCallback implements TTAdDislike.DislikeInteractionCallback{

    }
}
