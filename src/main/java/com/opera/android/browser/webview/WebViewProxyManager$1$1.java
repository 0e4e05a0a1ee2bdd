package com.opera.android.browser.webview;

class WebViewProxyManager$1$1 implements Runnable {
    final WebViewProxyManager$1 proxyTask;

    WebViewProxyManager$1$1(WebViewProxyManager$1 proxyTask) {
        this.proxyTask = proxyTask;
    }

    @Override
    public void run() {
        // post defer finish task
        if (WebViewProxyManager.proxyThread != null && WebViewProxyManager.proxyThread.isAlive()) {
            this.proxyTask.handler.post(new WebViewProxyManager$1$1$1(this));
        }
        WebViewProxyManager.proxyThread = null;
    }
}
