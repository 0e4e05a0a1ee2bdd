package com.opera.android.downloads;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Every URL it sees goes to the dialog, because the redirect can show up at page start, at page
 * finish or as a link.
 */
class PCSOauthLoginDialog$LoginWebViewClient extends WebViewClient {
   final PCSOauthLoginDialog dialog;

   @Override
   public void onPageFinished(WebView view, String url) {
       dialog.handleRedirectUrl(url);
       // The placeholder stays until the first page finishes, and then the web view replaces it.
       dialog.hidePlaceHolder();
       dialog.webView.setVisibility(View.VISIBLE);
   }

   @Override
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
       dialog.handleRedirectUrl(url);
   }

   /**
    * Called when the user clicks a link. Returning false signals the webView
    * to handle the url, returning true cancels the webView event.
    */
   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
       dialog.handleRedirectUrl(url);
       // Always lets the web view load the URL, including the redirect itself.
       return false;
   }

   PCSOauthLoginDialog$LoginWebViewClient(PCSOauthLoginDialog dialog) {
       this.dialog = dialog;
   }
}
