/*
 * Runnable posted to the main thread by backgroundRequest. It parses the JSON string sent by page
 * script into a JsHttpRequest and hands it to Http.execute.
 */
package com.opera.android.browser.webview;

import com.opera.android.http.Http;
import com.opera.android.http.JsHttpRequest;

class DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$2 implements Runnable {
    final DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface jsInterface;
    final String requestJson;

    DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$2(
        DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface jsInterface,
        String requestJson) {
        this.jsInterface = jsInterface;
        this.requestJson = requestJson;
    }

    @Override
    public void run() {
        JsHttpRequest request = JsHttpRequest.fromJson(requestJson);
        // A null result from fromJson means the JSON could not be turned into a request, so it is
        // dropped without any error reaching the page.
        if (request != null) {
            Http.execute(request);
        }
    }
}
