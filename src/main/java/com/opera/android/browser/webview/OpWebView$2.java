/*
 * Gesture listener fed every event by OpWebView.onTouchEvent. It records the vertical scroll at
 * touch-down, so a confirmed single tap schedules the zoom check only if the page has not scrolled
 * since. Every single tap-up also clears the pending text-selection request.
 */
package com.opera.android.browser.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

class OpWebView$2 extends GestureDetector.SimpleOnGestureListener {
    private int scrollYAtDown;
    final OpWebView webView;

    OpWebView$2(OpWebView webView) {
        super();
        this.webView = webView;
    }

    public boolean onDown(MotionEvent e) {
        scrollYAtDown = webView.getScrollY();
        return super.onDown(e);
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (webView.getScrollY() == scrollYAtDown) {
            webView.scheduleZoomCheck();
        }
        return super.onSingleTapConfirmed(e);
    }

    public boolean onSingleTapUp(MotionEvent event) {
        webView.selectionRequested = false;
        return super.onSingleTapUp(event);
    }
}
