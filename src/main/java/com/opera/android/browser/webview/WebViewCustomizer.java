package com.opera.android.browser.webview;

import android.webkit.WebView;

public interface WebViewCustomizer {

  WebViewCustomizer$Scope getScope();

  void customize(WebView webView);
}
