/*
 * Runs 500 ms after a configuration change. If this WebView belongs to the current tab's current
 * browser view and the page is scrolled less than one action-bar height, it shows the main
 * activity's top toolbar. For example, scrollY 20 with a 56-pixel bar shows it.
 */
package com.opera.android.browser.webview;

import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

class OpWebView$ConfigChangeChecker implements Runnable {
    final OpWebView webView;

    OpWebView$ConfigChangeChecker(OpWebView webView) {
        this.webView = webView;
    }

    public void run() {
        boolean isCurrentBrowserView = SystemUtil.getMainActivity().getBrowserFragment().getTabManager()
                .getCurrentTab().getCurrentBrowserView() == webView.browserView;
        if (isCurrentBrowserView
                && webView.getScrollY() < webView.getResources().getDimensionPixelSize(
                        R.dimen.action_bar_height)) {
            SystemUtil.getMainActivity().getTopToolbar().show();
        }
    }
}
