/*
 * Zoom-check task posted by scheduleZoomCheck. It passes pageScroll true when the touch-down lay
 * in the lower half, e.g. downY 700 in a 1200-pixel view.
 */
package com.opera.android.browser.webview;

class OpWebView$6 implements Runnable {
    final OpWebView webView;

    OpWebView$6(OpWebView webView) {
        this.webView = webView;
    }

    public void run() {
        boolean condition = webView.downY > webView.getHeight() / 2;
        webView.pageScroll(condition, false);
    }
}
