/*
 * Adapts the SDK feed load callback: the loaded TTFeedAd list is copied, in order, into a new list
 * of CsjFeedAd wrappers, which is passed to onNewFeedAdLoad.
 */
package com.proxy.advert.csjads.information;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;

import java.util.ArrayList;
import java.util.List;

public abstract class CsjFeedAdListener implements TTAdNative.FeedAdListener {

    @Override
    public void onFeedAdLoad(List<TTFeedAd> list){
        List<CsjFeedAd> listNew = new ArrayList<>();
        // An empty SDK list still calls onNewFeedAdLoad, with an empty list.
        for(TTFeedAd ttFeedAd:list){
            listNew.add(new CsjFeedAd(ttFeedAd));
        }
        onNewFeedAdLoad(listNew);
    }

    public abstract void onNewFeedAdLoad(List<CsjFeedAd> list);

}
