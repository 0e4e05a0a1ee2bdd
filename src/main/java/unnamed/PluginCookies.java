package unnamed;

import android.content.Context;
import android.webkit.CookieManager;

import java.net.URI;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Hands the browser's cookies for a site to the push client's HTTP client, so its requests carry
 * them.
 */
public final class PluginCookies {
    private PluginCookies() {
    }

    public static void syncCookies(HttpClient client, Context context, URI uri) {
        if (!(client instanceof AbstractHttpClient)) {
            return;
        }
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (cookies == null) {
            return;
        }
        CookieStore store = ((AbstractHttpClient) client).getCookieStore();
        for (String pair : cookies.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, eq).trim(),
                    pair.substring(eq + 1).trim());
            cookie.setDomain(uri.getHost());
            cookie.setPath("/");
            store.addCookie(cookie);
        }
    }
}
