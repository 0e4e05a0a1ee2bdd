/*
 * Finds the system proxy for a URI and turns it into an Apache HttpHost that can be set as an
 * HttpClient's default proxy. selectProxy asks the default ProxySelector and takes its first
 * entry. On releases that detectKitKatProxyFix flags, it makes that call while holding the class
 * lock. The flag is worked out once, when the class loads. getProxyHost turns an HTTP proxy into a
 * host and port, and applyProxyToHttpClient and getDefaultProxyHost build on it.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public class ProxyUtils {

    /**
     * Worked out once at class initialization from the build values, which do not change while the
     * process runs.
     */
    private static final boolean needsKitKatProxyFix = detectKitKatProxyFix();

    private ProxyUtils() {
        // Class is non-instantiable
    }

    public static boolean getNeedsKitKatProxyFix() {
        return needsKitKatProxyFix;
    }

    /**
     * True when the release string holds "4.4." and the next character is no greater than '3'. For
     * example, "4.4.2" puts '2' at index 4 and gives true, "4.4.4" gives false, and "4.4" or
     * "4.4." gives false.
     */
    private static boolean detectKitKatProxyFix() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;
        // Length of "4.4.", so posIndex lands on the character just after it.
        final int marker = 4;
        String version = Build.VERSION.RELEASE;
        int startIndex = version.indexOf("4.4.");
        if (startIndex < 0) return false;
        final int posIndex = startIndex + marker;
        if (posIndex >= version.length()) {
            return false;
        } else {
            char pos = version.charAt(posIndex);
            return pos <= '3';
        }
    }

    /**
     * When no HTTP proxy is found, the client's parameters are left unchanged.
     */
    public static void applyProxyToHttpClient(HttpClient httpClient, Context context, URI uri) {
        // Set the default proxy
        final HttpHost proxy = getProxyHost(context, uri);
        if (proxy != null) {
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
    }

    public static Proxy selectProxy(Context context, URI uri) {
        // Choose a proxy for the connection
        Proxy proxy = Proxy.NO_PROXY;
        DeviceInfoUtils.getActiveNetworkInfo2(context);
        try {
            if (getNeedsKitKatProxyFix()) {
                synchronized (ProxyUtils.class) {
                    // Holding the class lock means concurrent callers select one at a time on
                    // flagged releases.
                    proxy = ProxySelector.getDefault().select(uri).get(0);
                }
            } else {
                proxy = ProxySelector.getDefault().select(uri).get(0);
            }
        } catch (IllegalArgumentException e) {/* ignore */}
        return proxy;
    }

    public static HttpHost getDefaultProxyHost(Context context) {
        try {
            return getProxyHost(context, new URI("http://www.browser.example"));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Returns null for a direct or SOCKS proxy, for an empty host, or when anything throws along
     * the way.
     */
    public static HttpHost getProxyHost(Context context, URI uri) {
        final HttpHost proxy;
        try {
            Proxy sysProxy = selectProxy(context, uri);
            String proxyHost = null;
            int port = -1;
            if (sysProxy != null && sysProxy.type() == Proxy.Type.HTTP) {
                SocketAddress sa = sysProxy.address();
                if (sa instanceof InetSocketAddress) {
                    InetSocketAddress isa = (InetSocketAddress)sa;
                    // A resolved address gives its IP text, and an unresolved one falls back to
                    // its host name.
                    final InetAddress address = isa.getAddress();
                    if (address != null) {
                        proxyHost = address.getHostAddress();
                    } else {
                        proxyHost = isa.getHostName();
                    }
                    port = isa.getPort();
                }
            }
            if (!TextUtils.isEmpty(proxyHost)) {
                if (port == -1 || port == 0) {
                    port = 80;
                }
                proxy = new HttpHost(proxyHost, port);
            } else {
                proxy = null;
            }
        } catch (Exception e) {
            return null;
        }
        return proxy;
    }
}
