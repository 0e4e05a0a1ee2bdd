package com.opera.android.downloads;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;

/**
 * Hides the on-screen zoom buttons of a web view; the setting exists from API 11 on.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class PCSOauthLoginDialog$DisableDisplayZoomControls {
   /**
    * Used only for the side effect of this constructor; the instance is not kept.
    */
   PCSOauthLoginDialog$DisableDisplayZoomControls(WebSettings settings, boolean canEnabled) {
       settings.setDisplayZoomControls(false);
   }
}
