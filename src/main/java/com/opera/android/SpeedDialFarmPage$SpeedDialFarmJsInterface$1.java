/*
 * Main-thread half of hasSpeedDial. If a favorite exists for the URL, it calls the page's
 * speedDialAdded with that URL; otherwise nothing is sent, so the page only hears positive
 * answers.
 */
package com.opera.android;

import org.json.JSONException;
import org.json.JSONObject;

class SpeedDialFarmPage$SpeedDialFarmJsInterface$1 implements Runnable {
    final SpeedDialFarmPage$SpeedDialFarmJsInterface jsInterface;
    final String url;
    

    SpeedDialFarmPage$SpeedDialFarmJsInterface$1(SpeedDialFarmPage$SpeedDialFarmJsInterface jsInterface, String url) {
        this.jsInterface = jsInterface;
        this.url = url;
    }

    @Override
    public void run() {
        if (jsInterface.hasFavorite(url)) {
            // If building the argument fails, the page gets no reply.
            try {
                JSONObject args = new JSONObject();
                args.put(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URL.toString(), url);
                jsInterface.page.runJs(SpeedDialFarmPage$JS_FUNCTION.SPEEDDIAL_ADDED, args);
            } catch (JSONException e) {
                // do nothing
            }
        }
    }
}
