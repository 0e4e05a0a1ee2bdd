/*
 * Switches the WebView to LOAD_CACHE_ELSE_NETWORK for an archive load and restores the saved mode
 * in onPageFinished. load must therefore run before the page finishes, because previousCacheMode
 * is only set there.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.opera.android.savedpages.SavedPage;

public class WebViewArchiveLoaderGingerbread extends WebViewArchiveLoader {

	private int previousCacheMode;

	public WebViewArchiveLoaderGingerbread(WebView webView, SavedPage savedPage) {
		super(webView, savedPage);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		webView.getSettings().setCacheMode(previousCacheMode);
	}
	
	@Override
	public boolean load(String path) {
		previousCacheMode = getWebView().getSettings().getCacheMode();
		getWebView().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        return super.load(path);
	}

}
