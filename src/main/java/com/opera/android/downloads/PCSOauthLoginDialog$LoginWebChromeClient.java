package com.opera.android.downloads;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Forwards page load progress to the dialog's web view.
 */
class PCSOauthLoginDialog$LoginWebChromeClient extends WebChromeClient {
   final PCSOauthLoginDialog dialog;

   PCSOauthLoginDialog$LoginWebChromeClient(PCSOauthLoginDialog dialog) {
       this.dialog = dialog;
   }

   @Override
   public void onProgressChanged(WebView view, int newProgress) {
       // Relies on webView already being assigned. The client is installed only after onCreateView
       // has set it.
       dialog.webView.setProgress(newProgress);
   }
}
