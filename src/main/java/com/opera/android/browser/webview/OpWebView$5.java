/*
 * Deactivates the WebView focus controller whenever focus leaves the platform's internal
 * WebTextView while this view is visible. init registers it only on API 8 and 10.
 */
package com.opera.android.browser.webview;

import android.view.View;
import android.view.ViewTreeObserver;

class OpWebView$5 implements ViewTreeObserver.OnGlobalFocusChangeListener {
    final OpWebView webView;

    OpWebView$5(OpWebView webView) {
        this.webView = webView;
    }

    public void onGlobalFocusChanged(View oldFocus, View curFocus) {
        if (webView.getVisibility() == View.VISIBLE && oldFocus != null
                && oldFocus.getClass().getName().equals("android.webkit.WebTextView")) {
            webView.deactivateFocus();
        }
    }
}
