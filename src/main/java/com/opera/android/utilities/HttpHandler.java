/*
 * Runs one HTTP request per execute call on a low-priority background thread and reports the
 * result to a Listener on the thread that called execute. Each attempt builds a fresh Apache
 * HttpClient with 30-second timeouts and its own TLS socket factory, applies the app's proxy
 * settings, and lets the given ResponseHandler turn the response into a T. A request that throws
 * or yields null is sent again, up to retryCount times in all. The outcome travels back as Message
 * 0 (success, obj is the T) or Message 1 (failure, obj is the Exception).
 */
package com.opera.android.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings({"rawtypes", "deprecation", "unchecked"})
public class HttpHandler<T> {

    public interface Listener<T> {
        void onSuccess(T response);
        void onFailure(Exception reason);
    }

    private final String url;
    // Extra headers copied onto every request in createRequest; setHeader replaces any header of
    // the same name, including the Accept-Encoding set just before them.
    private final Map<String, String> headers = new HashMap<String, String>();
    // Total number of attempts, not extra retries: with 5 the request is sent at most five times.
    private int retryCount;

    public HttpHandler(String url) {
        this.url = url;
        retryCount = 5;
    }

    // Passes a null body, so the request is a GET. Must be called on a thread with a Looper,
    // because the reply Handler is bound to the calling thread's Looper and both listener
    // callbacks run there.
    public void execute(final ResponseHandler<T> responseHandler, final Listener<T> listener) {
        executeInBackground(null, responseHandler, listener);
    }

    private void executeInBackground(final String requestBody,
            final ResponseHandler<T> responseHandler, final Listener<T> listener) {

        // response handler
        final Handler replyHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // what 0 carries the T produced by the ResponseHandler and what 1 carries the
                // Exception.
                switch (msg.what) {
                    case 0:
                        listener.onSuccess((T) msg.obj);
                        break;
                    case 1:
                        listener.onFailure((Exception) msg.obj);
                        break;
                }
                return false;
            }
        });

        // create thread to send request
        Thread httpThread = new Thread() {
            public void run() {
                T result = null;
                // Set when the last attempt has already posted its exception, so the fallback "No
                // response" failure is not sent as a second reply.
                boolean failureSent = false;
                // An attempt that throws or returns null is retried. Only the outcome of the last
                // attempt is reported.
                for (int i = 0; i < retryCount; i++) {
                    try {
                        result = doRequest(requestBody, responseHandler);
                    } catch (Exception e) {
                        // Only the final attempt reports its exception: with retryCount 5,
                        // exceptions from attempts 1 to 4 are dropped and only the fifth reaches
                        // onFailure.
                        if (i + 1 >= retryCount) {
                            Message msg = replyHandler.obtainMessage(1, e);
                            replyHandler.sendMessage(msg);
                            failureSent = true;
                        }
                    }
                    // After a throwing attempt result is still null, because the loop only goes on
                    // while every earlier result was null.
                    if (result != null) {
                        break;
                    }
                }

                if (result != null) {
                    Message msg = replyHandler.obtainMessage(0, result);
                    replyHandler.sendMessage(msg);
                } else if (!failureSent) {
                    Message msg = replyHandler.obtainMessage(1, new IOException("No response"));
                    replyHandler.sendMessage(msg);
                }
            }
        };
        httpThread.setPriority(Thread.MIN_PRIORITY);
        httpThread.start();
    }

    private T doRequest(String requestBody, ResponseHandler<T> responseHandler)
            throws KeyManagementException, UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException, ClientProtocolException,
            IOException {
        HttpClient httpClient = null;
        try {
            Context context = SystemUtil.getAppContext();
            httpClient = createClient();
            HttpUriRequest httpUriRequest = createRequest(requestBody, responseHandler);
            // The proxy is picked for this request's URI and set on the client before execute.
            ProxyUtils.applyProxyToHttpClient(httpClient, context, httpUriRequest.getURI());
            // The ResponseHandler consumes the response inside execute, so the body is fully read
            // before the finally block shuts the connection manager down, which happens whether
            // execute returns or throws.
            return httpClient.execute(httpUriRequest, responseHandler);
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    private HttpClient createClient() throws NoSuchAlgorithmException, KeyManagementException,
            UnrecoverableKeyException, KeyStoreException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        BasicHttpParams httpParams = new BasicHttpParams();
        // Both limits are in milliseconds: 30 s to connect and 30 s without data while reading.
        setConnectionTimeout(httpParams, 30000);
        setSocketTimeout(httpParams, 30000);
        httpClient.setParams(httpParams);
        // https goes through MySSLSocketFactory on port 443 and http through the plain factory on
        // port 80 when the URL names no port.
        MySSLSocketFactory sf = new MySSLSocketFactory();
        Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
        Scheme httpsScheme = new Scheme("https", sf, 443);
        httpClient.getConnectionManager().getSchemeRegistry().register(httpScheme);
        httpClient.getConnectionManager().getSchemeRegistry().register(httpsScheme);
        return httpClient;
    }

    private HttpUriRequest createRequest(String requestBody, ResponseHandler<T> responseHandler)
            throws UnsupportedEncodingException {

        HttpUriRequest request;
        // set request
        if (requestBody != null) {
            HttpPost httpPost = new HttpPost(url);
            StringEntity stringEntity = new StringEntity(requestBody);
            httpPost.setEntity(stringEntity);
            request = httpPost;
        } else {
            request = new HttpGet(url);
        }

        // gzip support
        if (responseHandler instanceof HttpHandlerHelper.GzipResponseHandler) {
            // gzip is only requested when the handler can decode it, since
            // GzipResponseHandler.openContentStream unwraps gzip bodies.
            request.setHeader("Accept-Encoding", "gzip");
        }

        // set headers
        Iterator iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            request.setHeader((String) entry.getKey(), (String) entry.getValue());
        }

        return request;
    }

    public static void setConnectionTimeout(HttpParams params, int connectionTimeout) {
        // Null params are ignored; the value is in milliseconds under the key HttpClient reads for
        // the connect timeout.
        if (params != null) {
            params.setIntParameter("http.connection.timeout", connectionTimeout);
        }
    }

    public static void setSocketTimeout(HttpParams params, int soTimeout) {
        // Null params are ignored; the value is in milliseconds under the key HttpClient reads for
        // the socket read timeout.
        if (params != null) {
            params.setIntParameter("http.socket.timeout", soTimeout);
        }
    }

    // Takes its sockets from its own TLS SSLContext and checks the host name of each layered
    // socket before handing it out.
    static class MySSLSocketFactory extends SSLSocketFactory {
        private final SSLContext context = SSLContext.getInstance("TLS");

        public MySSLSocketFactory() throws KeyManagementException, UnrecoverableKeyException,
                NoSuchAlgorithmException, KeyStoreException {
            // The superclass requires a trust store argument; the sockets this class returns come
            // from context instead.
            super((KeyStore) null);
            // use the platform's default trust managers
            this.context.init(null, null, new SecureRandom());
            // This is the verifier that createSocket below applies.
            setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, such as one reaching the host through a
            // proxy; verify throws an IOException when the certificate does not match host, and
            // the socket is then not returned.
            SSLSocket sslSocket = (SSLSocket) this.context.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, which the client connects later.
            return this.context.getSocketFactory().createSocket();
        }
    }
}
