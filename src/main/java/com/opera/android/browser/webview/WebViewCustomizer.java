/*
 * Contract for objects that set up a WebView, each tagged with the Scope it belongs to.
 */
package com.opera.android.browser.webview;

import android.webkit.WebView;

public interface WebViewCustomizer {

  Scope getScope();

  void customize(WebView webView);

  public enum Scope {
      NATIVE_SHARE,
      NETWORK_INFO,
      DRARINO_BROWSER;
  }
}
