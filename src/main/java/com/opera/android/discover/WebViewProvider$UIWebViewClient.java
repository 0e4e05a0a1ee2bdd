/*
 * Tracks the web view's load state for the provider and routes its navigation. Before the first
 * page finishes, or after an error, URLs load inside the view. After a successful load, each new
 * URL is sent to the browser as a UI link and the in-view load is stopped. Load errors replace the
 * content with an empty page and show the reload button, and pages with certificate errors are
 * refused.
 */
package com.opera.android.discover;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.utilities.DrarinoCustomizerUtils;

class WebViewProvider$UIWebViewClient extends WebViewClient
{
    final WebViewProvider provider;
    /**
     * Set by onPageFinished and cleared by reset. It gates both link redirection and
     * provider.reload.
     */
    boolean pageFinished;
    /**
     * Set by showError and cleared by reset. While set, URLs keep loading inside the view, and a
     * reconnect triggers a reload.
     */
    boolean hasError;
    boolean loading;

    WebViewProvider$UIWebViewClient(WebViewProvider provider)
    {
        this.provider = provider;
        this.pageFinished = false;
        this.loading = false;
        this.hasError = false;
    }

    protected void showError()
    {
        this.hasError = true;
        String url = DrarinoCustomizerUtils.customizeUrl(provider.homeUrl);
        // Loads an empty document that uses the home URL as both its base and history URL.
        // clearHistory then drops the failed entry so the view cannot go back to it.
        provider.webView.loadDataWithBaseURL(url, "<title></title><body></body>", "text/html", "utf-8", url);
        provider.webView.clearHistory();
        WebViewProvider.callSetErrorVisible(provider, true);
    }

    public boolean isLoading()
    {
        return this.loading;
    }

    public void reset()
    {
        this.loading = false;
        this.pageFinished = false;
        this.hasError = false;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        provider.loading = false;
        this.pageFinished = true;
        this.loading = false;
        if (!provider.keepProgress)
            provider.hideProgress();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        // Checks the URL here as well. When the URL belongs to the browser, the navigation event
        // is posted and the in-view load is stopped.
        if (shouldOverrideUrlLoading(view, url)) {
            provider.webView.stopLoading();
            return;
        }
        // Clears the provider's reload guard once a load has actually begun, while this client's
        // own flag now marks the load as running.
        provider.loading = false;
        this.loading = true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        showError();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        super.onReceivedSslError(view, handler, error);
        // Cancelling aborts the load of any page with a certificate error.
        handler.cancel();
    }

    // Once the page has loaded, links open in the browser instead of this view.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if ((this.pageFinished) && (!this.hasError)) {
            EventDispatcher.post(new BrowserGotoOperation(url, Browser.UrlOrigin.UiLink));
        }
        return (this.pageFinished) && (!this.hasError);
    }
}
