/*
 * Runs once the pager's scroll ends after an animated switch: resumes the manager for a shown
 * internal page when isChromium() holds, then resyncs the delegate.
 */
package com.opera.android.browser;

class ProxyBrowserView$1
        implements Runnable {
    final ProxyBrowserView proxyView;

    ProxyBrowserView$1(ProxyBrowserView view) {
        proxyView = view;
    }

    @Override
    public void run() {
        if (proxyView.isChromium() && proxyView.pagerActive && proxyView.manager.isShown() && proxyView.currentPart.isInternalUrl())
            proxyView.manager.onResume();
        proxyView.syncDelegate();
    }
}
