/*
 * WebViewClient for the farm WebView that drives the owner's load state. onPageStarted clears
 * pageFinished and userJsLoaded and hides content in night mode. onPageFinished sets pageFinished,
 * records the outcome in preferences, injects user JS and schedules the reveal. onReceivedError
 * sets loadError, which onPageFinished and the owner consult. Links that leave the farm hosts are
 * handed to the browser instead of loading here.
 */
package com.opera.android;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.browser.webview.WebviewErrorPageEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;

class SpeedDialFarmPage$3 extends WebViewClient {
    final SpeedDialFarmPage page;

    SpeedDialFarmPage$3(SpeedDialFarmPage page) {
        super();
        this.page = page;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        int injectTime = 0;
        // injectTime is the part of 2000 ms not yet elapsed since init stored startTime, and it
        // becomes the first scheduleReveal argument: 500 ms elapsed gives 1500, and 2000 or more
        // gives 0. Outside night mode it stays 0.
        if (!page.pageFinished && SettingsManager.getInstance().isNightMode()) {
            long duration = (System.nanoTime() - page.startTime) / 1000000;
            int minimum_time = 2000;
            injectTime = minimum_time > duration ? (int) (minimum_time - duration) : 0;
        }
        
        page.pageFinished = true;
        
        // Only URLs that reload put into preferences are tracked; their value becomes true after a
        // clean load, so later starts treat them as cached.
        if (page.isUrlStored(url)) {
            page.setPref(url, !page.loadError);
            page.hideProgress();
        }
        page.injectUserJs();
        page.webView.scheduleReveal(injectTime, 300L);
        
        // A clean load while the new-data flag is set and at least one page is visible clears the
        // flag and announces NEW_DATA_LOADED.
        if (page.isDefaultHostEnabled() && !page.loadError && !page.pages.isEmpty())
            page.onNewDataLoaded();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	page.pageFinished = false;
    	page.userJsLoaded = false;
        
        // Nothing shows until onPageFinished schedules the reveal.
        if (SettingsManager.getInstance().isNightMode()) page.webView.setContentVisible(false);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        page.loadError = true;
        
        EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.SDF_ERROR
                .getValue());
        
        // The error-page event is posted only when the failing URL matches the WebView's current
        // URL, ignoring case; the flag and the log entry are set for any error.
        if (failingUrl != null && failingUrl.equalsIgnoreCase(view.getUrl())) {
            EventDispatcher.post(new WebviewErrorPageEvent(view, errorCode, description,
                    failingUrl));
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Returning true stops the WebView from loading non-farm URLs; they open through a browser
        // goto operation instead.
        if (!SpeedDialFarmPage.isSdfUrl(url)) {
            EventDispatcher.post(new BrowserGotoOperation(url, Browser.UrlOrigin.UiLink));
            return true;
        }
        return false;
    }
}
