/*
 * Keeps a per-page text zoom in its own preferences store, keyed by whatever RecordFacade's
 * getByName returns for the URL. -1 means no stored zoom. An empty or null URL reads as -1, is
 * never written, and reports no entry.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.utilities.PreferenceManager;

public class WebViewTextZoomStore {
    private static WebViewTextZoomStore INSTANCE = new WebViewTextZoomStore();

    private final PreferenceManager prefs =
            new PreferenceManager("webview_custom_pages_textzoom");

    private WebViewTextZoomStore() {}

    public static WebViewTextZoomStore getInstance() {
        return INSTANCE;
    }

    public int getTextZoom(String url) {
        if (TextUtils.isEmpty(url)) return -1;
        return prefs.getInt(toKey(url), -1);
    }

    public void setTextZoom(String url, int zoom) {
        if (TextUtils.isEmpty(url)) return;
        prefs.putInt(toKey(url), zoom);
    }

    public boolean hasTextZoom(String url) {
        if (TextUtils.isEmpty(url)) return false;
        return prefs.contains(toKey(url));
    }

    private String toKey(String url) {
        return RecordFacade.getInstance().getByName(url);
    }
}
