/*
 * Bridge the page script calls when a touch begins. webTouchStart with true asks the container's
 * parent to stop intercepting the gesture, so a drag reaches the WebView; false lets the parent
 * intercept again.
 */
package com.opera.android;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

class SpeedDialFarmPage$DraggableDetectorJsInterface extends JsInterface {
    final SpeedDialFarmPage page;

    SpeedDialFarmPage$DraggableDetectorJsInterface(SpeedDialFarmPage page) {
        super();
        this.page = page;
    }

    @JavascriptInterface
    public void webTouchOver() {
    }

    @JavascriptInterface
    public void webTouchStart(boolean draggable) {
        ((ViewGroup) page.container.getParent()).requestDisallowInterceptTouchEvent(draggable);
    }
}
