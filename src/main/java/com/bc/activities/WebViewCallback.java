/*
 * Forwards WebView load events to the activity: start shows the content, progress updates the bar
 * and hides it at 100, errors are logged and shown as an error view, titles set the header, and a
 * successful finish hides the bar and the error view.
 */
package com.bc.activities;

import android.content.Context;
import android.widget.ProgressBar;

import com.bc.common.util.Logger;
import com.bc.webview.WebViewCallbacks;

class WebViewCallback extends WebViewCallbacks {
    final CloverWebViewActivity activity;

    /**
     * The activity is passed both as the event target and as the context for the base class.
     */
    WebViewCallback(CloverWebViewActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onStart() {
        activity.showContent();
    }

    @Override
    public void onProgress(int percent) {
        activity.progressBar.setProgress(percent);
        if (percent == 100) {
            activity.progressBar.setVisibility(ProgressBar.GONE);
        }
    }

    @Override
    public void onError(int errorCode, String description) {
        Logger.error("CloverWebViewActivity", String.format("onError code=%d,url=%s", errorCode, description));
        activity.showError(errorCode);
    }

    @Override
    public void onTitle(String title) {
        activity.showTitle(title);
    }

    @Override
    public void onFinish(boolean loadSuccess) {
        activity.setPageLoaded(loadSuccess);
    }
}
