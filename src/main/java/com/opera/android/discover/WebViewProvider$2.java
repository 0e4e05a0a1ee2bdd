/*
 * Delayed reveal queued by showWebViewDelayed. It makes the web view visible, ends keepProgress,
 * and hides the progress indicator unless a load is still running.
 */
package com.opera.android.discover;

import android.view.View;

class WebViewProvider$2 implements Runnable {
    final WebViewProvider provider;

    WebViewProvider$2(WebViewProvider paramWebViewProvider)
    {
        this.provider = paramWebViewProvider;
    }

    @Override
    public void run()
    {
        if (!this.provider.webViewClient.isLoading()) {
            this.provider.hideProgress();
        }
        this.provider.keepProgress = false;
        this.provider.webView.setVisibility(View.VISIBLE);
    }
}
