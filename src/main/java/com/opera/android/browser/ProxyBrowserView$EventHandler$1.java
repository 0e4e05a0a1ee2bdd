/*
 * Delayed task from the night-mode handler that flushes the shared part cache, keeping only parts
 * with an attached view.
 */
package com.opera.android.browser;

class ProxyBrowserView$EventHandler$1
        implements Runnable {
    final ProxyBrowserView$EventHandler eventHandler;

    ProxyBrowserView$EventHandler$1(ProxyBrowserView$EventHandler handler) {
        eventHandler = handler;
    }

    @Override
    public void run() {
        ProxyBrowserView.trimCachedParts(true);
    }
}
