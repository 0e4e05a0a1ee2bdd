package com.opera.android.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request, sent on a background thread. Its listener hears, on the given handler (the
 * main thread when none), the status line and headers of the response and then its body, or a
 * failure: status -1 when no response came.
 */
public class AndroidHttpRequest {

    public enum Method {
        GET, POST
    }

    /**
     * The response as it arrives. Each step has the names its listeners give it; a listener
     * overrides one of each.
     */
    public interface Listener {
        default void onFailure(int statusCode, String statusText) {
        }

        default void onError(int statusCode, String statusText) {
        }

        default void onResponseHeaders(int statusCode, String statusText, Header[] headers) {
        }

        default void onHeaders(int statusCode, String statusText, Header[] headers) {
        }

        default void onResponse(int statusCode, String statusText, Header[] headers) {
        }

        default void onData(byte[] data, int offset, int length) {
        }

        default void onResponse(byte[] data, int offset, int length) {
        }

        default void onBodyReceived(byte[] data, int offset, int length) {
        }
    }

    private static final int TIMEOUT_MS = 30000;

    private final String url;
    private Method method = Method.GET;
    private final List<String[]> headers = new ArrayList<String[]>();
    private byte[] body;
    private Listener listener;
    private Handler handler;
    private volatile boolean cancelled;

    public AndroidHttpRequest(Context context, String url) {
        this.url = url;
    }

    public AndroidHttpRequest setMethod(Method method) {
        this.method = method;
        return this;
    }

    public AndroidHttpRequest setListener(Listener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        return this;
    }

    public AndroidHttpRequest addHeader(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }

    public AndroidHttpRequest setBody(String body) {
        this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    /**
     * Stops the request: its listener hears nothing more.
     */
    public void cancel() {
        cancelled = true;
    }

    public void execute() {
        send();
    }

    public void send() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        }, "AndroidHttpRequest");
        thread.start();
    }

    private void perform() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            for (String[] header : headers) {
                connection.addRequestProperty(header[0], header[1]);
            }
            if (method == Method.POST) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    if (body != null) {
                        out.write(body);
                    }
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }
            final int status = connection.getResponseCode();
            final String statusText = connection.getResponseMessage();
            final Header[] responseHeaders = headersOf(connection);
            if (status >= 400) {
                deliverFailure(status, statusText);
                return;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onResponseHeaders(status, statusText, responseHeaders);
                    listener.onHeaders(status, statusText, responseHeaders);
                    listener.onResponse(status, statusText, responseHeaders);
                }
            });
            InputStream in = connection.getInputStream();
            final byte[] data = IOUtils.readBytes(in);
            if (data == null) {
                deliverFailure(-1, "Reading the response failed");
                return;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onData(data, 0, data.length);
                    listener.onResponse(data, 0, data.length);
                    listener.onBodyReceived(data, 0, data.length);
                }
            });
        } catch (IOException e) {
            deliverFailure(-1, String.valueOf(e.getMessage()));
        } finally {
            IOUtils.disconnect(connection);
        }
    }

    private static Header[] headersOf(HttpURLConnection connection) {
        List<Header> result = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() == null) {
                continue; // the status line
            }
            for (String value : field.getValue()) {
                result.add(new BasicHeader(field.getKey(), value));
            }
        }
        return result.toArray(new Header[result.size()]);
    }

    private void deliverFailure(final int status, final String text) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(status, text);
                listener.onError(status, text);
            }
        });
    }

    private void deliver(final Runnable call) {
        if (listener == null || cancelled) {
            return;
        }
        Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    call.run();
                }
            }
        });
    }
}
