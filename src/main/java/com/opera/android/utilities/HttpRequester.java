/*
 * Routes requests through one shared HttpGetClient. Its sendRequest is overridden to apply the
 * proxy settings to the underlying Apache client just before each send. Redirects are enabled
 * once, in the static initializer. The public methods only pick the matching client overload for
 * their arguments.
 */
package com.opera.android.utilities;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import unnamed.HttpGetClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.RequestHandle;

/*
   Static wrappers around a shared HttpGetClient that applies the proxy
   settings before every request.
 */
public class HttpRequester {

    /**
     * One instance serves all callers. Because the proxy is set on its shared default client, each
     * request uses whichever proxy applies at the moment it is sent.
     */
    private static final HttpGetClient client = new HttpGetClient(true) {
        @Override
        public RequestHandle sendRequest(DefaultHttpClient client,
                                         HttpContext context, HttpUriRequest request, String timeout,
                                         ResponseHandlerInterface action, Context activity) {
            // The proxy is applied before delegating, so network or proxy changes since the
            // previous request are picked up.
            setupProxy();
            return super.sendRequest(client, context, request, timeout, action, activity);
        }
    };

    static {
        client.setEnableRedirects(true);
    }

    /**
     * The proxy is chosen for a fixed browser.example URI rather than each request's own URL, so
     * all requests share that choice. The literal is constant, which is why the URISyntaxException
     * handler is empty.
     */
    private static void setupProxy() {
        try {
            URI uri = new URI("http://www.browser.example");
            ProxyUtils.applyProxyToHttpClient(client.getDefaultClient(),
                    SystemUtil.getContext(), uri);
        } catch (URISyntaxException ex) {}
    }

    public static RequestHandle get(String url, ResponseHandlerInterface action) {
        return client.get(url, action);
    }

    /**
     * keepAlive is passed through to the client's three-argument get.
     */
    public static RequestHandle getCached(String url, ResponseHandlerInterface action, boolean keepAlive) {
        return client.get(url, action, keepAlive);
    }

    public static RequestHandle getSimple(Context activity, String url, ResponseHandlerInterface handler) {
        return client.get(null, url, handler);
    }

    public static RequestHandle getWithParams(Context activity, String url, RequestParams params, ResponseHandlerInterface handler) {
        return client.get(null, url, params, handler);
    }

    public static RequestHandle getWithHeaders(Context activity, String url, Header[] headers, RequestParams requestParams, ResponseHandlerInterface handler) {
        return client.get(null, url, headers, requestParams, handler);
    }

    public static RequestHandle postWithParams(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        return client.post(null, url, params, handler);
    }

    public static RequestHandle post(Context context, String url, HttpEntity entity, String contentType, ResponseHandlerInterface handler) {
        return client.post(null, url, entity, contentType, handler);
    }

    public static RequestHandle postWithHeaders(Context context, String url, Header[] headers, HttpEntity entity, String contentType, ResponseHandlerInterface handler) {
        return client.post(null, url, headers, entity, contentType, handler);
    }

    public static RequestHandle putWithHeaders(Context context, String url, Header[] headers, HttpEntity entity, String contentType, ResponseHandlerInterface handler) {
        return client.put(null, url, headers, entity, contentType, handler);
    }

    public static RequestHandle getWithHeaderList(Context context, String url, Header[] headers, ResponseHandlerInterface handler) {
        return client.get(null, url, headers, handler);
    }

    public static RequestHandle postWithHeaderList(Context context, String url, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        return client.post(null, url, headers, params, handler);
    }
}
