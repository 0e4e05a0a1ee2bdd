package com.opera.android.browser.webview;

import android.content.Context;
import android.os.Handler;

import org.apache.http.HttpHost;

final class WebViewProxyManager$1 implements Runnable {
    final Context context;
    final HttpHost host;
    final Handler handler;

    WebViewProxyManager$1(Context context, HttpHost httpHost, Handler handler) {
        this.context = context;
        this.host = httpHost;
        this.handler = handler;
    }

    @Override
    public void run() {
        WebViewProxyManager.setProxy(this.context, this.host);
        WebViewProxyManager.handler.post(new WebViewProxyManager$1$1(this));
    }
}
