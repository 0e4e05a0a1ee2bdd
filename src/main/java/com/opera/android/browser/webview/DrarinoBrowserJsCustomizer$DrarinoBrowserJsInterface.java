/*
 * JavaScript bridge that lets page script read and toggle turbo (compression) state, fire
 * background HTTP requests and read the ICCID on vendor-domain pages. The constructor registers an
 * event handler, so later compression changes are pushed to the page through a javascript: URL;
 * dispose must be called to unregister it. @JavascriptInterface methods run on a WebView
 * background thread, so work that changes state or starts network traffic is posted to a handler
 * on the main looper.
 */
package com.opera.android.browser.webview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.opera.android.Disposable;
import com.opera.android.EventDispatcher;
import com.opera.android.JsInterface;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;

class DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface extends JsInterface implements Disposable {
    private final DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$EventHandler eventHandler = new DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$EventHandler(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView webView;

    DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface(WebView webView) {
        this.webView = webView;
        EventDispatcher.register(this.eventHandler);
    }

    void updateTurboStatus(boolean enabled) {
        if (isWebViewReady(this.webView)) {
            // The typeof guard turns the call into a no-op when the page has not defined
            // onTurboStatusChanged; the flag is sent as 1 or 0.
            this.webView.loadUrl("javascript: if (typeof(__OP__dispatch.onTurboStatusChanged) == \"function\" ){ __OP__dispatch.onTurboStatusChanged(" + (enabled ? 1 : 0) + ") }");
        }
    }

    private static boolean isWebViewReady(WebView webView) {
        return WebViewUtils.isValid(webView);
    }

    @Override
    public void dispose() {
        EventDispatcher.unregister(this.eventHandler);
    }

    @JavascriptInterface
    public void backgroundRequest(String requestJson) {
        if (WebViewUtils.isValid(this.webView) && SystemUtil.getContext() != null && !TextUtils.isEmpty(requestJson)) {
            this.handler.post(new DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$2(this, requestJson));
        }
    }

    @JavascriptInterface
    public void enableTurbo(boolean enabled) {
        if (isWebViewReady(this.webView)) {
            this.handler.post(new DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$1(this, enabled));
        }
    }

    @JavascriptInterface
    public String getIccid() {
        // Stays empty unless the WebView is valid and its current URL is in the vendor domain.
        String iccid = "";
        if (WebViewUtils.isValid(this.webView) && WebViewUtils.isCurrentUrlInVendorDomain(this.webView)) {
            assert SystemUtil.getContext() != null;
            iccid = DeviceInfoUtils.getIccid(SystemUtil.getContext(), "");
        }
        return iccid;
    }

    @JavascriptInterface
    public boolean isTurboEnabled() {
        // Reports false while the WebView is not valid, whatever the setting is.
        return !isWebViewReady(this.webView) ? false : SettingsManager.getInstance().getCompression();
    }
}
