package com.opera.android.plugin;

import com.opera.android.utilities.AndroidHttpRequest;

import org.apache.http.Header;

/**
 * Turns the HTTP callbacks into at most one Response, posted to the main thread. A null response
 * means failure.
 */
class PluginUpdateChecker$HttpRequestListener implements AndroidHttpRequest.Listener {
    final PluginUpdateChecker checker;
    private boolean responded;

    PluginUpdateChecker$HttpRequestListener(PluginUpdateChecker checker) {
        this.checker = checker;
        this.responded = false;
    }

    /**
     * The responded flag makes delivery one-shot. Later failures or data chunks are dropped.
     */
    private void deliver(final PluginUpdateChecker$Response response) {
        if (this.responded) {
            return;
        }

        this.responded = true;
        this.checker.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (checker.listener != null) {
                    checker.listener.onResponse(response);
                }
            }
        });
    }

    @Override
    public void onFailure(int statusCode, String statusLine) {
        deliver(null);
    }

    @Override
    public void onResponseHeaders(int statusCode, String statusLine, Header[] headers) {
        // A non-200 status reports failure at once, so data that follows is ignored.
        if (statusCode != 200) deliver(null);
    }

    @Override
    public void onData(byte[] content, int offset, int length) {
        if (!this.responded) {
            String text = new String(content, offset, length);
            deliver(PluginUpdateChecker$Response.parse(text));
        }
    }
}
