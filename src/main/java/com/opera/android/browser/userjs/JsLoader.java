package com.opera.android.browser.userjs;

/**
 * Callback that runs a script string built by UserJsManager.runScript.
 */
public interface JsLoader {
    /**
     * Executes (runs) the supplied (JavaScript code) string.
     */
    void evaluate(String script);
}
