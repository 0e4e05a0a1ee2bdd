/*
 * Adds a fixed set of device query parameters to URLs whose host contains "browser.example", and
 * installs itself as the UrlUtils customizer. The parameter string is built once, lazily, from the
 * context given to init, so init must run before the first matching URL. customizeUrl always marks
 * the page mode "w", while the installed customizer marks "c" when the library manager reports
 * that it is loaded.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.net.Uri;

import com.opera.android.library_manager.LibraryManager;

import java.util.Locale;

public class DrarinoCustomizerUtils {
    private static StringBuilder urlParams;
    private static Context       context;
    private static Object lock = new Object();

    public static void init(Context context) {
        DrarinoCustomizerUtils.context = context;
        UrlUtils.setCustomizer(new DrarinoUrlCustomizer());
    }

    public static String customizeUrl(String url) {
        if (url == null) return null;
        return appendParams(url, true);
    }

    private static String appendParams(String url, boolean forced) {
        String lowercaseUrl = url.toLowerCase(Locale.getDefault());
        if (-1 == lowercaseUrl.indexOf("://")) {
            lowercaseUrl = "http://" + lowercaseUrl;
        }

        String host = Uri.parse(lowercaseUrl).getHost();
        if (host == null) return url;

        // This is a substring test, so a host such as "m.browser.example" also matches.
        if (host.indexOf("browser.example", 0) != -1 &&
            lowercaseUrl.indexOf("_u=", 0) == -1) {
            synchronized (lock) {
                if (urlParams == null) {
                    urlParams = new StringBuilder();
                    urlParams.append("_u=").append(DeviceInfoUtils.getUserId(context)).
                        append("&_ch=").append(DeviceInfoUtils.getChannel(context)).
                        append("&_w=").append(DeviceInfoUtils.getScreenWidth(context)).
                        append("&_h=").append(DeviceInfoUtils.getScreenHeight(context)).
                        append("&_b=").append(DeviceInfoUtils.getBuild(context)).
                        append("&_pf=").append(DeviceInfoUtils.getPlatform());
                }
            }

            // Parameters go before the fragment, joined with "?" or "&" depending on whether the
            // part before "#" already has a query. Example: "browser.example/a?x=1#top" becomes
            // "browser.example/a?x=1&_u=…&_c=w#top".
            int hash = url.indexOf('#');
            String base = (hash == -1) ? url : url.substring(0, hash);
            String fragment = (hash == -1) ? "" : url.substring(hash);
            String query = (base.indexOf('?') == -1) ? "?" : "&";
            String pageMode = (!forced && LibraryManager.getInstance().isLoaded())
                    ? "c" : "w";
            query += (urlParams.toString() + "&_c=" + pageMode);
            return base + query + fragment;
        }

        return url;
    }

    static class DrarinoUrlCustomizer implements UrlUtils.UrlCustomizer {

        private DrarinoUrlCustomizer() {}

        @Override
        public String customize(String url) {
            if (url == null) return null;
            // "opera:about", in any case, maps to a fixed licenses page instead of getting
            // parameters.
            if (url.equalsIgnoreCase("opera:about")) {
                return "http://m.browser.example/third_party_licenses.html";
            }

            return appendParams(url, false);
        }
    }
}
