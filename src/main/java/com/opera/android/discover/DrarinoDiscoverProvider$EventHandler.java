/*
 * Reacts to dispatched events while it is registered, from setHeaderView until setFooterView. When
 * the connection returns, it reloads the page if the last load failed or was cut off. A
 * cache-clear operation empties the web view's cache, including disk files.
 */
package com.opera.android.discover;

import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.browser.ClearCacheOperation;

class DrarinoDiscoverProvider$EventHandler {
    DrarinoDiscoverProvider provider;

    public void onConnectivityChanged(ConnectivityChangedEvent paramConnectivityChangedEvent)
    {
        if ((paramConnectivityChangedEvent.success) && (paramConnectivityChangedEvent.connected)) {
            if ((provider.webViewClient.hasError) || (provider.refreshPending)) {
                // Cleared before reloading so that a later reconnect does not reload a second
                // time.
                provider.refreshPending = false;
                provider.reload();
            }
            return;
        }

        // connection lost while loading: reload once it comes back
        if (provider.webViewClient.isLoading()) {
            provider.refreshPending = true;
        }
    }

    public void onClearCache(ClearCacheOperation paramClearCacheOperation)
    {
        provider.webView.clearCache(true);
    }
}
