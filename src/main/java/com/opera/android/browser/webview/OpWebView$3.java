/*
 * Scale listener that shows a short toast when a pinch ends on a page whose zoom cannot change, as
 * reported by isZoomable. The scaling itself is left to the superclass defaults.
 */
package com.opera.android.browser.webview;

import android.view.ScaleGestureDetector;
import android.widget.Toast;

import com.opera.android.OpThemedToast;
import com.drarino.browser.R;

class OpWebView$3 extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final OpWebView webView;

    OpWebView$3(OpWebView webView) {
        super();
        this.webView = webView;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        if (!webView.isZoomable()) {
            OpThemedToast.makeText(webView.getContext(), R.string.page_non_scaleable_toast,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
