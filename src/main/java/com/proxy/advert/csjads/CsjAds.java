package com.proxy.advert.csjads;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Starts the Pangle SDK with the settings collected in a CsjAdsBuilder.
 */
public class CsjAds {
    public static void initCsjSDK(Context context, CsjAdsBuilder csjAdsBuilder) {
        TTAdSdk.init(context, csjAdsBuilder.build());
    }
}
