/*
 * Exposes provider controls to the loaded page's script under the name "discover", registered in
 * setupWebView. Bridge calls arrive off the UI thread. Each action that touches the provider or
 * its views is therefore handed to the web view's queue, either directly through post or through
 * postUpdate.
 */
package com.opera.android.discover;

import android.webkit.JavascriptInterface;

import com.opera.android.JsInterface;

class DrarinoDiscoverProvider$DiscoverNotificationJSInterface extends JsInterface {
    final DrarinoDiscoverProvider provider;

    DrarinoDiscoverProvider$DiscoverNotificationJSInterface(DrarinoDiscoverProvider paramDrarinoDiscoverProvider)
    {
        super();
        provider = paramDrarinoDiscoverProvider;
    }

    @JavascriptInterface
    public void hideNotification()
    {
        // A null update never counts as valid, so this always hides the notification.
        DrarinoDiscoverProvider.callPostUpdate(provider, null);
    }

    @JavascriptInterface
    public boolean isUpdate()
    {
        // Set by performRefresh, and isOfflineMode reads the same flag.
        return provider.updated;
    }

    @JavascriptInterface
    public void refresh()
    {
        provider.webView.post(new DrarinoDiscoverProvider$DiscoverNotificationJSInterface$3(this));
    }

    @JavascriptInterface
    public void requestStartupPing()
    {
        provider.webView.post(new DrarinoDiscoverProvider$DiscoverNotificationJSInterface$2(this));
    }

    @JavascriptInterface
    public void setLatestItem(String paramString)
    {
        provider.webView.post(new DrarinoDiscoverProvider$DiscoverNotificationJSInterface$1(this, paramString));
    }

    @JavascriptInterface
    public void showNotification(String paramString)
    {
        // The string goes through the same validity check as the server poll, so "0" hides the
        // notification just as null does.
        DrarinoDiscoverProvider.callPostUpdate(provider, paramString);
    }
}
