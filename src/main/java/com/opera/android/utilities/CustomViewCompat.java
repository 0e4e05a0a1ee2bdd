/*
 * Answers whether a view can scroll horizontally. For NightModeWebView below Ice Cream Sandwich it
 * computes the answer from the web view's scroll range, extent and offset; otherwise it defers to
 * the support library with the direction sign flipped.
 */
package com.opera.android.utilities;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.opera.android.browser.webview.NightModeWebView;

public class CustomViewCompat {
    private static String TAG = null;

    static {
        TAG = "CustomViewCompat";
    }

    public static boolean canScrollHorizontally(View view, int direction) {
        boolean canScroll = true;
        // A direction of zero or below is checked against the right end, matching the negated
        // direction passed to ViewCompat on the other path.
        boolean backward = direction <= 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && (view instanceof NightModeWebView)) {
            NightModeWebView webView = (NightModeWebView) view;
            int offsetRange = webView.getHorizontalScrollRange() - webView.getHorizontalScrollExtent();
            // With no scrollable range the view cannot scroll either way.
            if (offsetRange == 0) {
                return false;
            }
            int offset = webView.getHorizontalScrollOffset();
            if (backward) {
                // The minus one gives one pixel of slack, e.g. with a range of 300 an offset of
                // 299 already counts as the end.
                if (offset >= offsetRange - 1) {
                    canScroll = false;
                }
                return canScroll;
            } else if (offset <= 0) {
                return false;
            } else {
                return true;
            }
        } else {
            return ViewCompat.canScrollHorizontally(view, -direction);
        }
    }
}
