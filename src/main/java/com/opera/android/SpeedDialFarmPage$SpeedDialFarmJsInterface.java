/*
 * Bridge object the page script calls for speed dial data. Its methods run on the WebView's bridge
 * thread. Methods that change favorites or call back into the page post a job to the main-thread
 * handler, while lookups return directly. Results of the posted jobs reach the page as
 * speedDialAdded calls or as toasts.
 */
package com.opera.android;

import android.webkit.JavascriptInterface;

import com.opera.android.favorites.FavoriteManager;
import com.opera.android.utilities.UrlUtils;

import org.json.JSONArray;

class SpeedDialFarmPage$SpeedDialFarmJsInterface extends JsInterface {
    final SpeedDialFarmPage page;

    SpeedDialFarmPage$SpeedDialFarmJsInterface(SpeedDialFarmPage page) {
        super();
        this.page = page;
    }

    /**
     * The posted jobs use this on the main thread to test whether FavoriteManager has any entry
     * for the URL.
     */
    final boolean hasFavorite(String url) {
        com.opera.android.favorites.Favorite fav = FavoriteManager
                .getInstance()
                .getByUrl(url);
        return fav != null;
    }

    @JavascriptInterface
    public String getAllSpeedDials() {
        // Returns a JSON array string of the URLs that appendUrls collects from the root folder;
        // the result is [] when none are appended.
        JSONArray urls = new JSONArray();
        FavoriteManager.appendUrls(
                FavoriteManager.getInstance().getRoot(), urls);
        return urls.toString();
    }

    @JavascriptInterface
    public boolean hasSpeedDial(final String url) {
        // The real answer arrives later as a speedDialAdded call when the URL is a favorite; the
        // value returned here is always false.
        page.handler.post(new SpeedDialFarmPage$SpeedDialFarmJsInterface$1(this, url));
        return false;
    }

    @JavascriptInterface
    public void addSpeedDial(final String title, final String url) {
        page.handler.post(new SpeedDialFarmPage$SpeedDialFarmJsInterface$2(this, url, title));
    }

    @JavascriptInterface
    public void removeSpeedDial(final String title, final String url) {
        page.handler.post(new SpeedDialFarmPage$SpeedDialFarmJsInterface$3(this, url, title));
    }

    @JavascriptInterface
    public void onError(String code) {
        // Any error code marks the load as failed. onPageFinished then records the URL as not
        // cached, and a later reconnect triggers a reload.
        page.loadError = true;
    }

    @JavascriptInterface
    public boolean isValidUrl(String url) {
        return UrlUtils.isValidUrl(url);
    }

    @JavascriptInterface
    public void onCacheUpdated() {
        // Handling new data touches preferences and posts an event, so the work moves to the main
        // thread.
        page.handler.post(new SpeedDialFarmPage$SpeedDialFarmJsInterface$4(this));
    }
}
