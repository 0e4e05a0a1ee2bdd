/*
 * Posted by postScrollFix on API 16 to 18. It re-reports the current scroll offsets as both the
 * new and old values, but only while the view is attached to a parent.
 */
package com.opera.android.browser.webview;

class OpWebView$7 implements Runnable {
    final OpWebView webView;

    OpWebView$7(OpWebView webView) {
        this.webView = webView;
    }

    public void run() {
        if (webView.getParent() != null) {
            webView.onScrollChanged(webView.getScrollX(),
                    webView.getScrollY(), webView.getScrollX(),
                    webView.getScrollY());
        }
    }
}
