/*
 * Holds the callback name, result and optional extra value that the activity passes back into page
 * JavaScript.
 */
package com.bc.activities;

public class JsCallbackData {
    public String callbackName;
    public String callbackResult;
    public String extraValue;
    final CloverWebViewActivity activity;

    public JsCallbackData(CloverWebViewActivity activity) {
        this.activity = activity;
        extraValue = "";
    }
}
