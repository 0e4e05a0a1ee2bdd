/*
 * Fire-and-forget URL request: the URL is passed through DrarinoCustomizerUtils.customizeUrl, the
 * redirect limit is zero, one retry is allowed, and both the response and the result are ignored.
 */
package com.opera.android.http;

import com.opera.android.utilities.DrarinoCustomizerUtils;

import org.apache.http.HttpResponse;

public class DrarinoRedirectPingRequest extends Http.URLRequest {
    protected DrarinoRedirectPingRequest(String url) {
        super(url, null);
    }

    /**
     * Callers should use this factory rather than the constructor so that the URL gets customized.
     */
    public static DrarinoRedirectPingRequest create(String url) {
        return new DrarinoRedirectPingRequest(DrarinoCustomizerUtils.customizeUrl(url));
    }
    
    @Override
    protected int getMaxRedirects() {
        return 0;
    }

    @Override
    protected int getMaxRetries() {
        return 1;
    }

    @Override
    protected void onResult(boolean serverError, String message) {
    }

    @Override
    protected boolean shouldRetry() {
        return true;
    }

    @Override
    protected boolean onResponse(HttpResponse response) {
        return false;
    }
}
