/*
 * Exposes a few browser functions to page JavaScript as "DrarinoBrowser" on any web view passed to
 * setWebView, turning JavaScript on there first. Most methods check that the web view's current
 * URL is on the vendor domain. logEvent uses the internal-page check instead, and isLandscape has
 * no check. Calls that change settings or dispatch events are posted to the UI thread, because
 * bridge methods are called on a background thread.
 */
package unnamed;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.opera.android.EventDispatcher;
import com.opera.android.JsInterface;
import com.opera.android.marketing.ShowUserCenterEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;
import com.opera.base.ThreadUtils;

public class WebViewJsProvider implements WebViewMenuProvider {
   @Override
   public WebViewMenuProvider.ActionType getActionType() {
      return ActionType.DRARINO_BROWSER;
   }

   @Override
   public void setWebView(WebView webView) {
      if(webView != null) {
         WebViewUtils.setJavaScriptEnabled(webView, true);
         webView.addJavascriptInterface(new WebViewJsProvider.BrowserJsInterface(webView), "DrarinoBrowser");
      }

   }

   static class BrowserJsInterface extends JsInterface {
      private final WebView webView;

      BrowserJsInterface(WebView webView) {
         this.webView = webView;
      }

      private static boolean isWebViewAllowed(WebView webView) {
         return WebViewUtils.isCurrentUrlInVendorDomain(webView);
      }

      @JavascriptInterface
      public boolean isTurboEnabled() {
         // Pages outside the vendor domain always see false rather than the real compression
         // setting.
         return !isWebViewAllowed(this.webView)?false:SettingsManager.getInstance().getCompression();
      }

      @JavascriptInterface
      public boolean isLandscape() {
         boolean landscape;
         // This method needs no URL check.
         if(this.webView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
         } else {
            landscape = false;
         }

         return landscape;
      }

      @JavascriptInterface
      public void enableTurbo(final boolean enable) {
         // On other pages the call does nothing, and the setting change itself runs later on the
         // UI thread.
         if(isWebViewAllowed(this.webView)) {
            ThreadUtils.postOnUiThread(new Runnable() {
               @Override
               public void run() {
                  SettingsManager.getInstance().setCompression(enable);
               }
            });
         }

      }

      @JavascriptInterface
      public void backgroundRequest(final String request) {
         // Also requires an activity context at call time and a non-empty request; otherwise the
         // call is dropped silently.
         if(WebViewUtils.isCurrentUrlInVendorDomain(this.webView)) {
            if(SystemUtil.getActivityContext() != null) {
               if(!TextUtils.isEmpty(request)) {
                  ThreadUtils.postOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        JsonRequestRunner.sendRequestFromJson(request);
                     }
                  });
               }
            }
         }

      }

      @JavascriptInterface
      public void logEvent(String name, String value) {
         // Checks for an internal page rather than the domain. An empty name is ignored, while the
         // value may be null.
         if(WebViewUtils.isCurrentUrlVendorInternalPage(this.webView)) {
            if(!TextUtils.isEmpty(name)) {
               EventLogger.logText(EventLogger.Scope.UI, name, value);
            }
         }

      }

      @JavascriptInterface
      public String getIccid() {
         String iccid;
         // Pages outside the vendor domain get an empty string.
         if(WebViewUtils.isCurrentUrlInVendorDomain(this.webView)) {
            iccid = DeviceInfoUtils.getIccid(SystemUtil.getActivityContext(), "");
         } else {
            iccid = "";
         }

         return iccid;
      }

      @JavascriptInterface
      public void openUserCenter() {
         if(WebViewUtils.isCurrentUrlInVendorDomain(this.webView)) {
            ThreadUtils.postOnUiThread(new Runnable() {
               @Override
               public void run() {
                  EventDispatcher.post(new ShowUserCenterEvent());
               }
            });
         }

      }

      @JavascriptInterface
      public void searchEngineChanged(String engine) {
      }
   }
}
