package com.bc.loader.opensdk;

import android.view.View;
import android.view.ViewGroup;

import com.bc.loader.listener.AdDownloadListener;
import com.bc.loader.listener.NativeAdInteractionListener;

import java.util.List;

/**
 * Native ad data for the host to render itself; the host registers its views so that clicks and
 * interactions reach the SDK.
 */
public interface BCNativeAdInfo extends BCAdInfo {
    /**
     * 注册一系列的view作为互动触发元素。
     *
     * @param container  广告的容器
     * @param targetIds  点击之后打开目标页的view
     * @param viewIds    需要触发广告交互的view
     * @param pcListener 交互事件的监听
     */
    void registerViewForInteraction(ViewGroup container, List<View> targetIds, List<View> viewIds,
            NativeAdInteractionListener pcListener);

    /**
     * 设置下载监听器
     *
     * @param downloadListener 下载监听器
     */
    void setDownloadListener(AdDownloadListener downloadListener);

    /**
     * 当前内容的类型
     *
     * @return contentType
     */
    int getContentType();

    /**
     * 应用包大小
     *
     * @return size
     */
    long getAppSize();
}
