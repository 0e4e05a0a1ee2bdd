/*
 * Url callback that passes the web url returned for one ad straight to its task's BvgCallBack.
 */
package com.bc.cache;

import com.bc.wrapper.UrlCallback;

// 网页链接回调
class AdCacheManager$6$1 implements UrlCallback {
    final AdCacheManager$6 task;

    AdCacheManager$6$1(AdCacheManager$6 task) {
        this.task = task;
    }

    @Override
    public void onUrlResult(String url) {
        this.task.callBack.getUrl(url);
    }
}
