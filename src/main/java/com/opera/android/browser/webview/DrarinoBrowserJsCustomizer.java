/*
 * Customizer for the DRARINO_BROWSER scope. Only for OpWebView instances, it turns on JavaScript
 * and attaches a new bridge under the name "DrarinoBrowser" through
 * addDisposableJavascriptInterface; other WebView types are left unchanged.
 */
package com.opera.android.browser.webview;

import android.annotation.SuppressLint;
import android.webkit.WebView;

public class DrarinoBrowserJsCustomizer implements WebViewCustomizer {
  @Override
  public WebViewCustomizer.Scope getScope() {
    return WebViewCustomizer.Scope.DRARINO_BROWSER;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void customize(WebView webview) {
    if (webview instanceof OpWebView) {
      webview.getSettings().setJavaScriptEnabled(true);
      DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface jsInterface =
          new DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface(webview);
      ((OpWebView) webview).addDisposableJavascriptInterface(jsInterface, "DrarinoBrowser");
    }
  }
}
