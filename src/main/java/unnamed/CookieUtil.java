package unnamed;

import android.content.Context;
import android.webkit.CookieManager;

import java.net.URI;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Copies the browser's cookies for a site into an HTTP client's cookie store.
 */
final class CookieUtil {
    private CookieUtil() {
    }

    static void attachCookies(CookieStore store, Context context, URI uri) {
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (store == null || cookies == null) {
            return;
        }
        for (String pair : cookies.split(";")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, equals).trim(),
                    pair.substring(equals + 1).trim());
            cookie.setDomain(uri.getHost());
            cookie.setPath("/");
            store.addCookie(cookie);
        }
    }
}
