/*
 * Url callback that hands the url produced for a download request to the BvgCallBack held by its
 * task.
 */
package com.bc.cache;

import com.bc.wrapper.UrlCallback;

// 下载链接回调
class AdCacheManager$5$1 implements UrlCallback {
    final AdCacheManager$5 task;

    AdCacheManager$5$1(AdCacheManager$5 task) {
        this.task = task;
    }

    @Override
    public void onUrlResult(String url) {
        this.task.callBack.getUrl(url);
    }
}
