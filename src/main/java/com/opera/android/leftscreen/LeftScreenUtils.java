/*
 * Static helpers for the left screen: WebView setup, logging hooks with empty bodies, a JSON fetch
 * through HttpHandler, and a weather URL built from the stored city and the device id.
 */
package com.opera.android.leftscreen;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.HttpHandlerHelper;
import com.opera.android.utilities.SystemUtil;

class LeftScreenUtils {

  private LeftScreenUtils() {
  }
  
  @SuppressLint("SetJavaScriptEnabled")
  static void setupWebView(WebView webview) {
    // The software layer is applied only on API level 15 exactly.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      webview.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }
    WebSettings webSettings = webview.getSettings();
    webSettings.setLoadWithOverviewMode(true);
    // JavaScript is enabled for every WebView passed in.
    webSettings.setJavaScriptEnabled(true);
  }
  
  /**
   * Both logging methods have empty bodies, so calls to them have no effect.
   */
  static void logException(Exception e) {
  }
  
  @SuppressWarnings("unused")
  static void logMessage(String msg) {
  }
  
  static String fetchJson(String url) {
    HttpHandler httpHandler = new HttpHandler(url);
    httpHandler.addHeader("Accept", "application/json");
    httpHandler.addHeader("Content-Type", "application/json");
    // The result of execute is cast to String on the expectation that the string handler yields
    // one.
    return (String) httpHandler.execute(new HttpHandlerHelper.StringResponseHandler());
  }

  static String buildWeatherUrl(String base) {
    String city = LeftScreenLocalStorage.getInstance().getItem("city");
    
    // With no stored city, the parameter is still sent but empty, for example
    // base?city=&_u=<device id>. appendQueryParameter URL-encodes both values.
    if (city == null) {
      city = "";
    }
    
    return Uri.parse(base).buildUpon()
        .appendQueryParameter("city", city)
        .appendQueryParameter("_u", DeviceInfoUtils.getDeviceId(SystemUtil.getContext()))
        .build()
        .toString();
  }
  
}
