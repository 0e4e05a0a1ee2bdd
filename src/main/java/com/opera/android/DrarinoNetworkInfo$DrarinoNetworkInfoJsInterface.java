/*
 * Gives JavaScript in one WebView the device's network type and extra network details. Each method
 * answers null whenever WebViewUtils.isTrustedPage rejects that WebView's page.
 */
package com.opera.android;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;

class DrarinoNetworkInfo$DrarinoNetworkInfoJsInterface extends JsInterface {
    /**
     * The WebView this bridge was added to. Each call checks the page currently loaded in it, so
     * the answer can change as the user navigates.
     */
    private final WebView webView;

    DrarinoNetworkInfo$DrarinoNetworkInfoJsInterface(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public String getNetworkType() {
        if (!WebViewUtils.isTrustedPage(webView)) {
            return null;
        }
        // The activity is fetched from SystemUtil at call time rather than held by the bridge.
        return DeviceInfoUtils.getNetworkType(SystemUtil.getActivity());
    }

    @JavascriptInterface
    public String getNetworkExtraInfo() {
        if (!WebViewUtils.isTrustedPage(webView)) {
            return null;
        }
        return DeviceInfoUtils.getNetworkExtraInfo(SystemUtil.getActivity());
    }
}
