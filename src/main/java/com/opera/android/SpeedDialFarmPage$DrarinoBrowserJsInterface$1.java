/*
 * Main-thread job for backgroundRequest. Its url field holds the JSON text, which
 * JsHttpRequest.fromJson parses; a null result is dropped, and any other result is executed
 * through Http.
 */
package com.opera.android;

import com.opera.android.http.Http;
import com.opera.android.http.JsHttpRequest;

class SpeedDialFarmPage$DrarinoBrowserJsInterface$1 implements Runnable {
    final SpeedDialFarmPage$DrarinoBrowserJsInterface jsInterface;
    final String url;

    SpeedDialFarmPage$DrarinoBrowserJsInterface$1(SpeedDialFarmPage$DrarinoBrowserJsInterface jsInterface, String url) {
        this.jsInterface = jsInterface;
        this.url = url;
    }

    @Override
    public void run() {
        JsHttpRequest request = JsHttpRequest.fromJson(url);
        if (request != null) Http.execute(request);
    }
}
