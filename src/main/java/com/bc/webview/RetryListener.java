/*
 * Callback ErrorView invokes when the user taps its error panel.
 */
package com.bc.webview;

public interface RetryListener {
    void onRetry();
}
