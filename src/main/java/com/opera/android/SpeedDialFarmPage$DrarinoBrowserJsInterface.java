/*
 * Bridge exposed to the page for background HTTP requests. backgroundRequest runs on the WebView's
 * bridge thread. It drops the call when there is no main activity or when the JSON is null or
 * empty, and otherwise posts the work to the main-thread handler.
 */
package com.opera.android;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.opera.android.utilities.SystemUtil;

class SpeedDialFarmPage$DrarinoBrowserJsInterface extends JsInterface {
    final SpeedDialFarmPage page;

    SpeedDialFarmPage$DrarinoBrowserJsInterface(SpeedDialFarmPage page) {
        super();
        this.page = page;
    }

    @JavascriptInterface
    public void backgroundRequest(final String json) {
        if (SystemUtil.getMainActivity() == null) return;

        if (!TextUtils.isEmpty(json)) {
            page.handler.post(new SpeedDialFarmPage$DrarinoBrowserJsInterface$1(this, json));
        }
    }
}
