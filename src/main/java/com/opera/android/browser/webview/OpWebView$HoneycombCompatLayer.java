/*
 * Holds the API 11 zoom queries, which isZoomable calls only on Honeycomb and later. A page counts
 * as zoomable if it can zoom either in or out.
 */
package com.opera.android.browser.webview;

import android.annotation.TargetApi;
import android.webkit.WebView;

@TargetApi(11)
class OpWebView$HoneycombCompatLayer {

    private OpWebView$HoneycombCompatLayer() {
    }

    static boolean canZoom(WebView webview) {
        return webview.canZoomIn() || webview.canZoomOut();
    }
}
