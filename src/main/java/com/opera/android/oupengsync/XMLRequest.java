package com.opera.android.oupengsync;

import android.content.Context;
import android.os.Handler;

import com.opera.android.utilities.AndroidHttpRequest;
import com.opera.android.utilities.AndroidHttpRequest.Method;

/**
 * POSTs a request and hands back the response parsed as XML through the listener.
 */
class XMLRequest implements LinkRequest {
    final XMLRequest$Listener listener;
    private AndroidHttpRequest request;
    final Handler handler;

    public XMLRequest(Context context, String postData, XMLRequest$Listener listener, Handler handler) {
        this.request = null;
        this.listener = listener;
        this.handler = handler;
        this.request = new AndroidHttpRequest(context, postData).setMethod(AndroidHttpRequest.Method.POST).setListener(new XMLRequest$AndroidHttpRequestListener(this), null);
    }

    public void send() {
        this.request.send();
    }

    public void setBody(String body) {
        this.request.setBody(body);
    }

    public void addHeader(String name, String value) {
        this.request.addHeader(name, value);
    }

    /**
     * Cancelling twice is harmless. After cancel, request is null, so send, setBody and addHeader
     * must not be called.
     */
    public void cancel() {
        if (this.request != null) {
            this.request.cancel();
            this.request = null;
        }
    }
}
