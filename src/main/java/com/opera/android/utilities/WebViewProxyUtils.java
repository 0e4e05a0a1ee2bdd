/*
 * Finds the system HTTP proxy and pushes a proxy setting into WebView, choosing a mechanism by API
 * level. getHttpProxy resolves the proxy for a fixed http URI through getProxy and getProxyHost.
 * It returns an HttpHost or null. On Lollipop and later, applyProxy sets the
 * http.proxyHost/http.proxyPort properties, invokes onReceive on registered receivers whose class
 * name contains ProxyChangeListener, and restores the old properties. Below Lollipop it runs
 * setProxy on a dedicated HandlerThread, then has the main thread tell that thread to quit.
 * proxyThread, proxyHandler and mainHandler are shared static state across calls.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpHost;

public class WebViewProxyUtils {
    /**
     * This is the worker thread applyProxy uses below Lollipop. The main thread sets it to null
     * after a setProxy run, so the next call starts a fresh thread.
     */
    static HandlerThread proxyThread;
    /**
     * This handler is bound to proxyThread's looper. When a live thread is reused, its pending
     * work is cleared first.
     */
    private static Handler proxyHandler;
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the selector's first proxy for the URI. Proxy.NO_PROXY is kept when the selector
     * rejects the URI or the legacy host is empty. On the legacy path, host "proxyhost" with port
     * -1 gives an HTTP proxy at proxyhost:80.
     */
    private static Proxy getProxy(Context context, URI webpage) {
        assert context != null;
        Proxy proxy = Proxy.NO_PROXY;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // ProxySelector is used unless this is a mobile connection below API 11. In that
        // case the legacy android.net.Proxy host and port are read instead. No active network also
        // uses ProxySelector.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // On affected KitKat releases, selection takes the same class lock that setProxy
                // holds while it swaps the system properties. This keeps selection from
                // overlapping a swap.
                if (needsProxySync()) {
                    synchronized (WebViewProxyUtils.class) {
                        proxy = ProxySelector.getDefault().select(webpage).get(0);
                    }
                } else {
                    proxy = ProxySelector.getDefault().select(webpage).get(0);
                }
            } catch (IllegalArgumentException e) {
                // keep the direct connection
            }
        } else {
            String proxyHost = android.net.Proxy.getHost(context);
            int proxyPort = android.net.Proxy.getPort(context);
            if (!TextUtils.isEmpty(proxyHost)) {
                if (proxyPort == -1) {
                    proxyPort = 80;
                }
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            }
        }
        return proxy;
    }

    public static HttpHost getHttpProxy(Context context) {
        try {
            // A fixed http URI stands in for any page; a syntax error gives null.
            return getProxyHost(context, new URI("http://www.browser.example"));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static void applyProxy(final Context context, final HttpHost host) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The saved values are restored after the listener calls, so the new proxy is in the
            // system properties only while the receivers run.
            String oldProxyHost = System.getProperty("http.proxyHost");
            String oldProxyPort = System.getProperty("http.proxyPort");
            if (host != null) {
                setProxyProperties(host.getHostName(), String.valueOf(host.getPort()));
            } else {
                setProxyProperties(null, null);
            }
            try {
                // Walks the receiver registry held by the context's mLoadedApk field. Each value
                // there is itself a map whose keys are registered receivers.
                for (Object obj : ((Map) ReflectUtils.getFieldValue(ReflectUtils.getFieldValue(context, "mLoadedApk", null), "mReceivers", null)).values()) {
                    for (Object receiver : ((Map) obj).keySet()) {
                        if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                            // Unlike notifyProxyChangeListeners, this intent carries no proxy
                            // extra; the new proxy is only in the system properties set above.
                            ReflectUtils.invokeMethod(receiver, "onReceive", new Class[]{Context.class, Intent.class}, context, new Intent("android.intent.action.PROXY_CHANGE"));
                        }
                    }
                }
            } catch (Exception e) {
                // best effort: the proxy properties are restored below
            }
            setProxyProperties(oldProxyHost, oldProxyPort);
            return;
        }
        Handler hordler;
        // A missing or dead thread is replaced. A live one is reused and its queued messages are
        // dropped, so only the latest request runs.
        if (proxyThread == null || !proxyThread.isAlive()) {
            proxyThread = new HandlerThread("WebviewProxyConfigThread");
            proxyThread.start();
            proxyHandler = new Handler(proxyThread.getLooper());
            hordler = proxyHandler;
        } else {
            hordler = proxyHandler;
            hordler.removeCallbacksAndMessages(null);
        }
        final Handler handler = hordler;
        // setProxy runs on the worker. The main thread then posts a quit back to the worker if it
        // is still alive and clears proxyThread. Because the quit goes through the queue, it runs
        // after anything already queued there.
        handler.post(new Runnable() {
            public final void run() {
                WebViewProxyUtils.setProxy(context, host);
                WebViewProxyUtils.mainHandler.post(new Runnable() {
                    public void run() {
                        if (WebViewProxyUtils.proxyThread != null && WebViewProxyUtils.proxyThread.isAlive()) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Looper.myLooper().quit();
                                }
                            });
                        }
                        // Cleared even if the thread had already died, so the next applyProxy
                        // builds a new thread.
                        WebViewProxyUtils.proxyThread = null;
                    }
                });
            }
        });
    }

    /**
     * A null argument clears the property instead of setting it. This lets a saved value that was
     * absent be restored as absent.
     */
    private static void setProxyProperties(String host, String port) {
        if (host != null) {
            System.setProperty("http.proxyHost", host);
        } else {
            System.clearProperty("http.proxyHost");
        }
        if (port != null) {
            System.setProperty("http.proxyPort", port);
        } else {
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Builds ProxyProperties(host, port, null) for a non-null host, otherwise passes null, and
     * sends the result through WebViewCore.sendStaticMessage.
     */
    private static void setProxyViaReflection(HttpHost host) {
        Object result = null;
        if (host != null) {
            String newHost = host.getHostName();
            int port = host.getPort();
            result = ReflectUtils.newInstance("android.net.ProxyProperties", new Class[]{String.class, Integer.TYPE, String.class}, newHost, Integer.valueOf(port), null);
        }
        ReflectUtils.getStaticFieldValue("android.webkit.BrowserFrame", "sJavaBridge");
        ReflectUtils.getStaticFieldValue("android.webkit.WebViewCore", "sWebCoreHandler");
        ReflectUtils.invokeStaticMethod("android.webkit.WebViewCore", "sendStaticMessage", new Class[]{Integer.TYPE, Object.class}, new Object[]{Integer.valueOf(193), result});
    }

    /**
     * Only an HTTP proxy with an InetSocketAddress yields a host, and the resolved IP is preferred
     * over the host name. Any exception from getProxy leaves the host null.
     */
    private static HttpHost getProxyHost(Context context, URI webpage) {
        String host;
        int port = -1;
        try {
            Proxy proxy = getProxy(context, webpage);
            if (proxy == null || proxy.type() != Proxy.Type.HTTP) {
                host = null;
            } else {
                SocketAddress socketAddress = proxy.address();
                if (socketAddress instanceof InetSocketAddress) {
                    InetAddress address = ((InetSocketAddress) socketAddress).getAddress();
                    if (address != null) {
                        host = address.getHostAddress();
                    } else {
                        host = ((InetSocketAddress) socketAddress).getHostName();
                    }
                    port = ((InetSocketAddress) socketAddress).getPort();
                } else {
                    host = null;
                }
            }
        } catch (Exception e) {
            host = null;
        }
        StringBuilder stringBuilder = new StringBuilder("Proxy Host:");
        stringBuilder.append(host != null ? host : "NULL");
        stringBuilder.append(" Port:").append(String.valueOf(port));
        if (!TextUtils.isEmpty(host)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !host.startsWith("127.0.0.1")) {
                if (port == -1 || port == 0) {
                    port = 80;
                }
                return new HttpHost(host, port);
            }
        }
        return null;
    }

    /**
     * Returns true when the chosen mechanism runs without throwing, and false after logging any
     * exception. KitKat and later with a Chromium WebView notify ProxyChangeListener receivers;
     * KitKat without one, and Ice Cream Sandwich, use setProxyViaReflection. Honeycomb MR2 calls
     * updateProxy on BrowserFrame's bridge, and earlier versions set mProxyHost on the Network
     * request queue.
     */
    static boolean setProxy(Context context, HttpHost proxy) {
        new StringBuilder("setProxy to ").append(proxy);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (WebViewUtils.usesChromium) {
                    Context appContext = context.getApplicationContext();
                    // Uses the same save, set, notify and restore sequence as applyProxy, done
                    // under the class lock so getProxy's selection cannot interleave.
                    if (needsProxySync()) {
                        synchronized (WebViewProxyUtils.class) {
                            String oldProxyHost = System.getProperty("http.proxyHost");
                            String oldProxyPort = System.getProperty("http.proxyPort");
                            if (proxy != null) {
                                setProxyProperties(proxy.getHostName(), String.valueOf(proxy.getPort()));
                            } else {
                                setProxyProperties(null, null);
                            }
                            notifyProxyChangeListeners(appContext, proxy);
                            setProxyProperties(oldProxyHost, oldProxyPort);
                        }
                    } else {
                        notifyProxyChangeListeners(appContext, proxy);
                    }
                } else {
                    setProxyViaReflection(proxy);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                setProxyViaReflection(proxy);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                String newHost;
                int newPort;
                if (proxy != null) {
                    newHost = proxy.getHostName();
                    newPort = proxy.getPort();
                } else {
                    // A null proxy is expressed as an empty host with port 0.
                    newHost = "";
                    newPort = 0;
                }
                Object result = ReflectUtils.newInstance("android.net.ProxyProperties", new Class[]{String.class, Integer.TYPE, String.class}, newHost, Integer.valueOf(newPort), null);
                ReflectUtils.invokeMethod(ReflectUtils.getStaticFieldValue("android.webkit.BrowserFrame", "sJavaBridge"), "updateProxy", new Class[]{result.getClass()}, result);
            } else {
                ReflectUtils.setFieldValue(ReflectUtils.getFieldValue(ReflectUtils.invokeStaticMethod("android.webkit.Network", "getInstance", new Class[]{Context.class}, new Object[]{context}), "mRequestQueue", null), "mProxyHost", proxy);
            }
            return true;
        } catch (Exception error) {
            Log.e("WebviewProxyUtils", "setProxy error", error);
            return false;
        }
    }

    /**
     * Each intent carries a ProxyProperties "proxy" extra built from the new host and port, or no
     * extra when newProxy is null. Reflection exceptions propagate to setProxy, which logs them
     * and returns false.
     */
    private static void notifyProxyChangeListeners(Context context, HttpHost newProxy) {
        for (Object receiverMap : ((Map) ReflectUtils.getFieldValue(ReflectUtils.getFieldValue(context, "mLoadedApk", null), "mReceivers", null)).values()) {
            Iterator iterator = ((Map) receiverMap).keySet().iterator();
            while (iterator.hasNext()) {
                Object receiver = iterator.next();
                if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                    Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                    if (newProxy != null) {
                        intent.putExtra("proxy", (Parcelable) ReflectUtils.newInstance("android.net.ProxyProperties", new Class[]{String.class, Integer.TYPE, String.class}, newProxy.getHostName(), Integer.valueOf(newProxy.getPort()), null));
                    }
                    ReflectUtils.invokeMethod(receiver, "onReceive", new Class[]{Context.class, Intent.class}, context, intent);
                }
            }
        }
    }

    // Android 4.4.0 to 4.4.3 need proxy changes to be synchronized
    private static boolean needsProxySync() {
        boolean needsSync = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String version = Build.VERSION.RELEASE;
            // "4.4." may appear anywhere in the release string, and the character after it must be
            // at most '3'. For example, "4.4.2" needs sync and "4.4.4" does not; "4.4" has no
            // match and does not.
            int pos = version.indexOf("4.4.");
            if (pos >= 0 && pos + 4 < version.length() && version.charAt(pos + 4) <= '3') {
                new StringBuilder("Android version: ").append(version).append(", need sync proxy.");
                needsSync = true;
            }
        }
        return needsSync;
    }
}
