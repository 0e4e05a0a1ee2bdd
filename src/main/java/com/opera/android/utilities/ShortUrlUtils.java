/*
 * Sends a URL to a URL-shortening web service as a form post and turns the text reply into a short
 * link. The handler subclass sees only two outcomes: onSuccess with the built short URL, or
 * onFailure with a status code.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import com.loopj.android.http.TextHttpResponseHandler;


public final class ShortUrlUtils
{
    public static void shortenUrl(
            Context context,
            String url,
            ShortUrlResponseHandler handler) {
        try {
            url = UrlUtils.urlEncode(url);
            // If the entity cannot be built, the exception is swallowed and the handler gets no
            // callback at all.
            StringEntity stringEntity = new StringEntity("url=" + url);
            stringEntity.setContentType("application/x-www-form-urlencoded");
            HttpRequester.post(context, "http://shorturl.example/api/short", stringEntity,
                    "application/x-www-form-urlencoded", handler);
        } catch (UnsupportedEncodingException e) {
        }
    }

    public abstract static class ShortUrlResponseHandler extends TextHttpResponseHandler
    {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString)
        {
            // A reply counts as a success only if it starts with the _OPSURL_: marker. The text
            // after the marker is appended to the service's base address. Any other successful
            // reply, including an empty one, reports 503 to onFailure.
            if (!TextUtils.isEmpty(responseString) && responseString.startsWith("_OPSURL_:")) {
                onSuccess("http://shorturl.example/" + responseString.substring("_OPSURL_:".length()));
            } else {
                onFailure(503);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                              Throwable throwable)
        {
            // Transport and HTTP errors pass on only the status code; the headers, body and
            // throwable are dropped.
            onFailure(statusCode);
        }

        public abstract void onSuccess(String url);
        public abstract void onFailure(int statusCode);
    }
}
