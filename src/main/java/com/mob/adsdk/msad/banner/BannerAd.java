/*
 * Banner ad contract built on NativeAd. It redeclares the slot, view and interaction-type getters
 * and adds setters for a click listener and a download listener.
 */
package com.mob.adsdk.msad.banner;

import android.view.View;

import com.mob.adsdk.msad.NativeAd;
import com.mob.adsdk.msad.NativeDownloadListener;
import com.mob.adsdk.service.AdSlot;

public interface BannerAd extends NativeAd {

    @Override
    AdSlot getAdSlot();

    @Override
    View getAdView();

    @Override
    int getInteractionType();

    /**
     * 设置交互事件监听器。
     *
     * @param listener 交互监听器
     */
    void setInteractionListener(BannerAd$InteractionListener listener);

    /**
     * 设置下载监听器。
     * @param listener  下载监听器
     */
    void setDownloadListener(NativeDownloadListener listener);
}
