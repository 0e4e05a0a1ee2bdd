package com.proxy.advert.csjads;

import com.bytedance.sdk.openadsdk.TTAdDislike;

/**
 * Lets callers implement the SDK dislike callback through the Csj type.
 */
public abstract class CsjAdDislike$CsjDislikeInteractionCallback implements TTAdDislike.DislikeInteractionCallback{

}
