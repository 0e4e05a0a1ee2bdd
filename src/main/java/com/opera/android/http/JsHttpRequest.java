/*
 * Turns a JSON description of an HTTP request, supplied by a web page, into an Apache HttpClient
 * request. fromJson reads method, url, content and headers, customizes the URL, and stores the
 * body and headers on the instance. createRequest later maps the method to GET, POST or HEAD,
 * copies the headers and, for POST, attaches the body as a UTF-8 entity. Responses are discarded,
 * and the request allows one retry and no redirects.
 */
package com.opera.android.http;

import android.text.TextUtils;

import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.DrarinoCustomizerUtils;

import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页定义的Http请求
 */
public class JsHttpRequest extends Http.URLRequest {
    /**
     * Compared case-insensitively in createRequest; a null method becomes "get".
     */
    private final String method;
    /**
     * Header name to value; a repeated put for the same name replaces the earlier value.
     */
    private final HashMap headers = new HashMap();
    /**
     * Empty by default, so a POST without content still gets an entity.
     */
    private String body = "";

    protected JsHttpRequest(String url, String method) {
        super(url, null);
        if (method != null) {
            this.method = method;
        } else {
            this.method = "get";
        }
    }

    public static JsHttpRequest fromJson(String json) {
        if(TextUtils.isEmpty(json))
            return null;
        JSONObject jsHttp = null;
        // A malformed string leaves jsHttp null, so url stays null and the method returns null
        // below.
        try {
            jsHttp = new JSONObject(json);
        } catch (JSONException e) {}
        String method = null;
        String url = null;
        String body = null;
        JSONObject header = null;
        if(jsHttp != null){// get method, url, body and header.
            method = jsHttp.optString("method", null);
            url = jsHttp.optString("url", null);
            body = jsHttp.optString("content", null);
            header = jsHttp.optJSONObject("headers");
        }
        // Only a non-empty url yields a request; for example {"method":"post"} with no url returns
        // null.
        if(!TextUtils.isEmpty(url)) {   //请求合法
            String drarinoUrl = DrarinoCustomizerUtils.customizeUrl(url);
            JsHttpRequest req = new JsHttpRequest(drarinoUrl, method);
            if(body != null)
                req.setBody(body);
            if(header != null){
                Iterator keys= header.keys();
                while(keys.hasNext()){
                    String name = (String) keys.next();
                    String value = header.optString(name, null);
                    // Entries with an empty name or value are dropped.
                    if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value))
                        req.putHeader(name, value);
                }
            }
            return req;
        }
        return null;
    }

    private void putHeader(String key, String value) {
        this.headers.put(key, value);
    }

    private void setBody(String body) {
        // Empty content keeps the default empty body.
        if(!TextUtils.isEmpty(body)) {
            this.body = body;
        }
    }

    @Override
    protected void onResult(boolean success, String message) {
    }

    @Override
    protected boolean onResponse(HttpResponse response) {
        return false;
    }

    @Override
    protected int getMaxRetries() {
        return 1;
    }

    @Override
    protected int getMaxRedirects() {
        return 0;
    }

    @Override
    protected HttpUriRequest createRequest() {
        HttpUriRequest httpUriRequest = null;
        try {
            // A malformed URL throws URISyntaxException here, which the outer catch rethrows
            // unwrapped.
            URI uri = new URI(this.url);
            if (this.method.equalsIgnoreCase("post")) {
                httpUriRequest = new HttpPost(uri);
            } else if (this.method.equalsIgnoreCase("head")) {
                httpUriRequest = new HttpHead(uri);
            } else if (this.method.equalsIgnoreCase("get")) {
                httpUriRequest = new HttpGet(uri);
            } else { //unsupported method
                // Methods such as PUT or DELETE produce null instead of a request.
                return null;
            }
            // set Header
            Iterator<Map.Entry> entryIterator = this.headers.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, String> entry = entryIterator.next();
                String name = entry.getKey();
                String value = entry.getValue();
                // For POST the entity below supplies Content-Type, while the other two are never
                // sent; the match is case-sensitive, so a header named "content-type" is still
                // copied.
                if(name.equals("Content-Type") || name.equals("Content-Length") || name.equals("Content-Encoding"))
                    continue; //不处理这三个header
                httpUriRequest.setHeader(name, value);
            }
            if (httpUriRequest instanceof HttpPost) {
                HttpPost post = (HttpPost) httpUriRequest;
                StringEntity entity = null;
                try {
                    entity = new StringEntity(this.body, "UTF-8");

                    // Reads the page's Content-Type straight from the map even though the loop
                    // skipped it; without one, text/plain in UTF-8 is used.
                    String contentType = (String)headers.get("Content-Type");
                    if(contentType != null) {
                        entity.setContentType(new BasicHeader("Content-Type", contentType));
                    } else {
                        entity.setContentType(new BasicHeader("Content-Type", "text/plain; charset=utf-8"));
                    }

                    post.setEntity(entity);
                } catch (UnsupportedCharsetException e) {
                    OpLog.e("JsHttpRequest", "UnsupportedCharsetException " + e.getMessage());
                }
            }
        } catch (Throwable e) {
            // Every failure propagates as the original throwable, checked or not, without
            // wrapping.
            throw sneakyThrow(e);
        }
        return httpUriRequest;
    }

    // rethrows the given throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable escapes. The method
        // never returns normally; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
