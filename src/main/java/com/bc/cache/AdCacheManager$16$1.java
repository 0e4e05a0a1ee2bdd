/*
 * Web page listener handed by binder to the web view activity for one ad. The activity calls
 * action with a type code and an optional parameter map, and each handled code becomes a report
 * sent through the manager, some carrying the clicked url and touch flag or a cost time. Two
 * one-element boolean arrays make recordStatus fire at most once per listener for codes 37 and 40.
 * getUrl supplies the page url, and requestDownload forwards non-empty urls to the manager's
 * downloadFromUrl.
 */
package com.bc.cache;

import android.text.TextUtils;

import com.bc.aidl.IWebViewListener$Stub;

import java.util.Map;

// 定义网页加载监听
class AdCacheManager$16$1 extends IWebViewListener$Stub {
    final String url;
    /**
     * A one-element array, so the flag can be flipped from inside this object; index 0 says
     * whether code 40 status has already been recorded.
     */
    final boolean[] touchReport;
    /**
     * Same mechanism for code 37: index 0 turns true on the first such action.
     */
    final boolean[] listenReport;
    final AdCacheManager$16 urlCallback;

    AdCacheManager$16$1(AdCacheManager$16 urlCallback, String url, boolean[] touchReport, boolean[] listenReport) {
        this.urlCallback = urlCallback;
        this.url = url;
        this.touchReport = touchReport;
        this.listenReport = listenReport;
    }

    @Override
    public void action(int actionType, Map params) {
        switch (actionType) {
            // Code 33: without a url parameter, only the bare 50107 report is sent. isTouch stays
            // false when the key is absent or its value is not a Boolean.
            case 33:
                boolean isTouch = false;
                String clickUrl;
                if (params == null || !params.containsKey("url")) {
                    AdCacheManager.reportAction(this.urlCallback.manager, this.urlCallback.adInfo, 50107);
                    return;
                }
                clickUrl = (String) params.get("url");
                if (params.containsKey("isTouch")) {
                    Object val = params.get("isTouch");
                    if (val instanceof Boolean) {
                        isTouch = ((Boolean) val).booleanValue();
                    }
                }
                AdCacheManager.reportActionWithUrl(this.urlCallback.manager, this.urlCallback.adInfo, 50107, clickUrl, isTouch);
                break;
            // Code 34 reports and records status on every call, with no once-only guard.
            case 34:
                AdCacheManager.reportAction(this.urlCallback.manager, this.urlCallback.adInfo, 50108);
                this.urlCallback.manager.recordStatus(actionType, this.urlCallback.adInfo);
                break;
            case 37:
                if (params == null || !params.containsKey("url")) {
                    AdCacheManager.reportAction(this.urlCallback.manager, this.urlCallback.adInfo, 50111);
                } else {
                    boolean isSendingTouch = false;
                    clickUrl = (String) params.get("url");
                    if (params.containsKey("isTouch")) {
                        Object isSendingTouchObj = params.get("isTouch");
                        if (isSendingTouchObj instanceof Boolean) {
                            isSendingTouch = ((Boolean) isSendingTouchObj).booleanValue();
                        }
                    }
                    AdCacheManager.reportActionWithUrl(this.urlCallback.manager, this.urlCallback.adInfo, 50111, clickUrl, isSendingTouch);
                }
                // The status record runs whether or not a url was present, but only for the first
                // code 37 this listener sees; later ones still report.
                if (!this.listenReport[0]) {
                    this.listenReport[0] = true;
                    this.urlCallback.manager.recordStatus(actionType, this.urlCallback.adInfo);
                }
                break;
            case 38:
                AdCacheManager.reportAction(this.urlCallback.manager, this.urlCallback.adInfo, 50112);
                break;
            case 39:
                // costTime must be a Long instance; the cast throws ClassCastException for other
                // number types such as Integer.
                if (params == null || !params.containsKey("costTime")) {
                    AdCacheManager.reportAction(this.urlCallback.manager, this.urlCallback.adInfo, 50113);
                    return;
                } else {
                    AdCacheManager.reportActionWithTime(this.urlCallback.manager, this.urlCallback.adInfo, 50113, ((Long) params.get("costTime")).longValue());
                    return;
                }
            // Code 40 follows the same pattern as code 37, using report 50114 and the touchReport
            // flag.
            case 40:
                boolean isTouch2;
                if (params == null || !params.containsKey("url")) {
                    AdCacheManager.reportAction(this.urlCallback.manager, this.urlCallback.adInfo, 50114);
                } else {
                    isTouch2 = false;
                    clickUrl = (String) params.get("url");
                    if (params.containsKey("isTouch")) {
                        Object isTouchObj = params.get("isTouch");
                        if (isTouchObj instanceof Boolean) {
                            isTouch2 = ((Boolean) isTouchObj).booleanValue();
                        }
                    }
                    AdCacheManager.reportActionWithUrl(this.urlCallback.manager, this.urlCallback.adInfo, 50114, clickUrl, isTouch2);
                }
                if (!this.touchReport[0]) {
                    this.touchReport[0] = true;
                    this.urlCallback.manager.recordStatus(actionType, this.urlCallback.adInfo);
                }
                break;
            // All other action codes are ignored.
            default:
        }
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public void requestDownload(String url) {
        // A null or empty url is dropped without any report.
        if (!TextUtils.isEmpty(url)) {
            this.urlCallback.manager.downloadFromUrl(url, this.urlCallback.adInfo);
        }
    }
}
