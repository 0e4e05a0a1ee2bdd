/*
 * Turns the SDK's native-ad load callback into a list of CsjNativeAd wrappers for subclasses.
 */
package com.proxy.advert.csjads.nativ;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.proxy.advert.csjads.information.CsjNativeAd;

import java.util.ArrayList;
import java.util.List;

public abstract class CsjNativeAdListener implements TTAdNative.NativeAdListener {

    @Deprecated
    @Override
    public void onNativeAdLoad(List<TTNativeAd> list) {
        // A null list from the SDK is passed on as null, not as an empty list, so implementers of
        // onNewNativeAdLoad must check for it. An empty SDK list yields an empty wrapper list.
        if (list != null){
            List<CsjNativeAd> csjNativeAdList = new ArrayList<>();
            for (TTNativeAd ttNativeAd : list) {
                csjNativeAdList.add(new CsjNativeAd(ttNativeAd));
            }
            onNewNativeAdLoad(csjNativeAdList);
        }else {
            onNewNativeAdLoad(null);
        }
    }

    public abstract void onNewNativeAdLoad(List<CsjNativeAd> list);
}
