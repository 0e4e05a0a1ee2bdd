package com.obvenix.cbxlib.net.client;

/**
 * Receives the result of an enqueued request on the main thread.
 */
public interface ResponseCallback<T> {
    void onResponse(T object);
}
