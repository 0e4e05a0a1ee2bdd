/*
 * Job that onFavoriteUrlRemoved posts to the WebView. It passes the event's data to runJs, and
 * buildJsCall turns a single URL or a URL list in that data into speedDialRemoved calls.
 */
package com.opera.android;

import org.json.JSONObject;

class SpeedDialFarmPage$Subscriber$1 implements Runnable {
    final SpeedDialFarmPage$Subscriber subscriber;
    final JSONObject object;

    SpeedDialFarmPage$Subscriber$1(SpeedDialFarmPage$Subscriber subscriber, JSONObject object) {
        this.subscriber = subscriber;
        this.object = object;
    }

    @Override
    public void run() {
        subscriber.page.runJs(SpeedDialFarmPage$JS_FUNCTION.SPEEDDIAL_REMOVED, object);
    }

}
