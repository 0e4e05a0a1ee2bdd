/*
 * Adds the CacheResult parsed from the archive, which the Gingerbread reader later copies into the
 * WebView cache.
 */
package com.opera.android.browser.webview.webviewarchive;

public class WebViewArchiveResourceGingerbread extends WebViewArchiveResource {
	
	private WebViewCacheResultGingerbread cacheResult = null;

	public void setCacheResult(WebViewCacheResultGingerbread cacheResult) {
		this.cacheResult = cacheResult;
	}
	
	public WebViewCacheResultGingerbread getCacheResult() {
		return this.cacheResult;
	}
}
