package com.opera.android.browser.webview;

import android.os.Looper;

class WebViewProxyManager$1$1$1 implements Runnable {
    final WebViewProxyManager$1$1 finishTask;

    WebViewProxyManager$1$1$1(WebViewProxyManager$1$1 finishTask) {
        this.finishTask = finishTask;
    }

    @Override
    public void run() {
        Looper.myLooper().quit();
    }
}
