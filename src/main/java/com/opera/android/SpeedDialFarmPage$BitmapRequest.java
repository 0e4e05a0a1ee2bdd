/*
 * Pair held in final fields: the page whose view is rendered and the requester that receives the
 * bitmap. requestBitmap queues these pairs.
 */
package com.opera.android;

import com.opera.android.browser.Browser;

class SpeedDialFarmPage$BitmapRequest {
    public final SpeedDialFarmPage$OperaPageImpl page;
    public final Browser.BitmapRequester requester;

    SpeedDialFarmPage$BitmapRequest(SpeedDialFarmPage$OperaPageImpl operaPageImpl, Browser.BitmapRequester browserBitmapRequester) {
        page = operaPageImpl;
        requester = browserBitmapRequester;
    }
}
