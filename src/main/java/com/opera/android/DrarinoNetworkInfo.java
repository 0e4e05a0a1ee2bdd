/*
 * Customizes WebViews in the NETWORK_INFO scope by enabling JavaScript and registering a
 * network-info bridge on each one.
 */
package com.opera.android;

import android.webkit.WebView;

import com.opera.android.browser.webview.WebViewCustomizer;

public class DrarinoNetworkInfo implements WebViewCustomizer {
    @Override
    public WebViewCustomizer.Scope getScope() {
        return WebViewCustomizer.Scope.NETWORK_INFO;
    }

    @Override
    public void customize(WebView webview) {
        // Scripts need JavaScript enabled to reach the bridge registered as "DrarinoNetworkInfo".
        webview.getSettings().setJavaScriptEnabled(true);
        // A new bridge is made for each WebView, so its page check looks at that same view.
        webview.addJavascriptInterface(new DrarinoNetworkInfo$DrarinoNetworkInfoJsInterface(webview), "DrarinoNetworkInfo");
    }
}
