package unnamed;

import android.content.Context;

import org.apache.http.HttpHost;

/**
 * The HTTP proxy that the current network is set to use, or null for a direct connection.
 */
public class ProxyHostProvider {
    public static HttpHost getHost(Context context) {
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.length() == 0) {
            return null;
        }
        int port;
        try {
            port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        } catch (NumberFormatException e) {
            port = 80;
        }
        return new HttpHost(host, port);
    }
}
