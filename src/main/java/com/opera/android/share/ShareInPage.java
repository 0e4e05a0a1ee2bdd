package com.opera.android.share;

import android.webkit.WebView;

import com.opera.android.browser.webview.WebViewCustomizer;
import com.opera.android.browser.webview.WebViewCustomizer$Scope;

/**
 * {@link ShareInPage$ShareInPageJsInterface}对应的<em>(WebView)Customizer</em>
 */
public class ShareInPage implements WebViewCustomizer {

	@Override
	public WebViewCustomizer$Scope getScope() {
		return WebViewCustomizer$Scope.NATIVE_SHARE;
	}

	@Override
	public void customize(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new ShareInPage$ShareInPageJsInterface(webView), "ShareInPage");
	}
}
