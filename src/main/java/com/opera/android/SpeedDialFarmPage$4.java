/*
 * WebChromeClient for the farm WebView: it consumes console messages by returning true, and uses
 * progress and title callbacks as early points for injectUserJs, which acts at most once per load.
 */
package com.opera.android;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class SpeedDialFarmPage$4 extends WebChromeClient {
    final SpeedDialFarmPage page;

    SpeedDialFarmPage$4(SpeedDialFarmPage page) {
        super();
        this.page = page;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        //do nothing here
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress of 20 or less is ignored, so the bar updates and injection start only once the
        // load is under way.
        if (newProgress > 20) {
            page.injectUserJs();
            page.webView.updateProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        page.title = title;
        page.injectUserJs();
    }
}
