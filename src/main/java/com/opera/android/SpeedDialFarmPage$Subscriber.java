/*
 * Event listener for the farm page, registered with EventDispatcher in init. It follows
 * connectivity to set the cache mode and recover from failed loads. It forwards removed and
 * changed favorites to the page and reapplies night mode when that setting changes.
 */
package com.opera.android;

import com.opera.android.favorites.FavoriteUrlRemovedEvent;
import com.opera.android.favorites.FavoritesChangedEvent;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.utilities.WebViewUtils;

import org.json.JSONObject;

class SpeedDialFarmPage$Subscriber {
    final SpeedDialFarmPage page;

    SpeedDialFarmPage$Subscriber(SpeedDialFarmPage page) {
        this.page = page;
    }

    @SuppressWarnings("unused")
    public void onConnectivityChanged(ConnectivityChangedEvent event) {
        // When offline, Chromium WebViews switch to cache-first loading through setCacheEnabled.
        if (WebViewUtils.chromiumWebView) {
          page.setCacheEnabled(event.connected);
        }

        // A successful connection reloads only after a failed load. Losing connectivity in the
        // middle of a load marks it failed, so onPageFinished stores the URL as not cached.
        if (event.success && event.connected) {
            if (page.hasLoadError()) page.reload();
        } else {
            if (!page.pageFinished) page.loadError = true;
        }
    }

    @SuppressWarnings("unused")
    public void onFavoriteUrlRemoved(final FavoriteUrlRemovedEvent event) {
        // Removals are forwarded only after the page has finished loading; earlier ones are not
        // queued.
        if (page.pageFinished) {
            final JSONObject args = event.data;
            page.webView.post(new SpeedDialFarmPage$Subscriber$1(this, args));
        }
    }

    @SuppressWarnings("unused")
    public void onFavoritesChanged(FavoritesChangedEvent _event) {
        // Any change to favorites reloads the whole page instead of patching it.
        page.reload();
    }

    @SuppressWarnings("unused")
    public void onSettingChanged(SettingChangedEvent event) {
        String tag = event.key;
        if (tag.equals("night_mode")) {
            page.updateNightMode();
        }
    }

}
