/*
 * Handler that receives the reply to the href request that OpWebView$4 sends for image links. It
 * opens the browser context menu using the hit result carried as obj and the "url" the WebView put
 * in the message data.
 */
package com.opera.android.browser.webview;

import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

class OpWebView$1 extends Handler {
    final OpWebView webView;

    OpWebView$1(OpWebView webView) {
        super();
        this.webView = webView;
    }

    public void handleMessage(Message msg) {
        WebView.HitTestResult result = (WebView.HitTestResult) msg.obj;
        String urlStr = msg.getData().getString("url");
        webView.browserView.showContextMenu(new OpWebView$WebviewBrowserContextMenuInfo(webView, result, urlStr));
        webView.longPressHandled = true;
    }
}
