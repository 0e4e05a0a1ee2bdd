/*
 * Asks a fixed server for the address it sees the device connecting from, taken from the Remote-IP
 * response header. A low-priority background thread sends one GET and stores the header value. It
 * then posts back to the main thread to clear the pinging flag and dispatch a PingReturnEvent.
 * State lives in static fields behind class-level synchronization, so other threads can read
 * isPinging and getIpAddress while the fetch runs.
 */
package com.opera.android.utilities;

import android.os.Handler;
import android.os.Looper;

import com.opera.android.EventDispatcher;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class IPAddressPing {

    private static boolean          pinging        = false;
    private static final Handler    mainHandler    = new Handler(Looper.getMainLooper());
    /**
     * An empty string means no address is known. A failed fetch leaves the previous value in place
     * rather than clearing it.
     */
    private static String           ipAddress      = "";


    public static synchronized void setPinging(boolean b) {
        pinging = b;
    }

    public synchronized static void clearIpAddress() {
        ipAddress = "";
    }

    public synchronized static void setIpAddress(String ip) {
        ipAddress = ip;
    }

    public synchronized static String getIpAddress() {
        return ipAddress;
    }

    public static synchronized boolean isPinging() {
        return pinging;
    }

    /**
     * Sets the flag on the caller's thread before the worker starts, so isPinging is already true
     * when this returns.
     */
    public static void startPing() {
        setPinging(true);

        Thread pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchIpAddress();
                // Clears the flag and posts the event on the main looper once the fetch has
                // finished, whether or not it succeeded.
                mainHandler.post(new Runnable() { // run on UI thread
                    @Override
                    public void run() {
                        setPinging(false);
                        EventDispatcher.post(new PingReturnEvent());
                    }
                });
            }
        });
        pingThread.setPriority(Thread.MIN_PRIORITY);
        pingThread.start();
    }

    private static void fetchIpAddress() {
        HttpClient client = null;
        try {
            HttpParams timeoutParams = new BasicHttpParams();
            // The same 20,000 ms limit applies to connecting and to each socket read.
            final int connectionTimeoutMillis = 20 * 1000;
            HttpHandler.setConnectionTimeout(timeoutParams, connectionTimeoutMillis);
            HttpHandler.setSocketTimeout(timeoutParams, connectionTimeoutMillis);

            client = new DefaultHttpClient(timeoutParams);
            HttpGet request = new HttpGet("http://ip.browser.example/");
            // The proxy is chosen for this request's own URI.
            ProxyUtils.applyProxyToHttpClient(client,
                    SystemUtil.getContext(), request.getURI());
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // Non-200 responses, and responses without the header, leave the stored address
            // unchanged. The first Remote-IP header wins, and the name is matched
            // case-sensitively.
            if (statusCode == HttpStatus.SC_OK) {
                Header[] headers = response.getAllHeaders();
                for (Header header : headers) {
                    if (header.getName().equals("Remote-IP")) {
                        setIpAddress(header.getValue());
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged rather than rethrown, so the main-thread callback still runs.
            OpLog.logException(ex);
        } finally {
            // Shuts down the connection manager of this per-call client on every path, releasing
            // its connections.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    public static class PingReturnEvent {
    }
}
