package com.opera.android.browser.webview;

import android.webkit.WebView;

/**
 * Posted when a web view fails to load its page; the error page handler then shows the error
 * page in it.
 */
public class WebviewErrorPageEvent {
    public final WebView webView;
    public final int errorCode;
    public final String description;
    public final String url;

    public WebviewErrorPageEvent(WebView webView, int errorCode, String description, String url) {
        this.webView = webView;
        this.errorCode = errorCode;
        this.description = description;
        this.url = url;
    }
}
