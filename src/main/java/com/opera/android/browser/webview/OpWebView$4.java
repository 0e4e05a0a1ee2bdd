/*
 * Long-click listener that decides whether a long press opens the browser context menu. Plain
 * links and images open it at once. Image links first ask the WebView for the link href, and
 * OpWebView$1 shows the menu when the reply arrives. A handled press sets longPressHandled, which
 * makes onTouchEvent swallow the following moves.
 */
package com.opera.android.browser.webview;

import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;

class OpWebView$4 implements View.OnLongClickListener {
    final OpWebView webView;

    OpWebView$4(OpWebView webView) {
        this.webView = webView;
    }

    public boolean onLongClick(View v) {
        // On API 10 and below, a long press during text selection is consumed and no menu is
        // shown.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && webView.isSelectingText()) {
            return true;
        }

        WebView.HitTestResult hit = webView.getHitTestResult();
        // With no hit result there is nothing to show, so returning false leaves the press
        // unconsumed.
        if (hit == null) {
            return false;
        }

        switch (hit.getType()) {

            case HitTestResult.SRC_ANCHOR_TYPE:
            case HitTestResult.IMAGE_TYPE: {
                webView.browserView.showContextMenu(new OpWebView$WebviewBrowserContextMenuInfo(webView, hit));
                webView.longPressHandled = true;
                break;
            }

            case HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                // The message carries the hit as obj; requestFocusNodeHref fills in the url data
                // and sends it to contextMenuHandler.
                Message reply = webView.contextMenuHandler.obtainMessage(0, hit);
                reply.setTarget(webView.contextMenuHandler);
                webView.requestFocusNodeHref(reply);
                webView.longPressHandled = true;
                break;
            }

            case HitTestResult.UNKNOWN_TYPE: {
                // Unknown hits open a menu only on API 8 to 10; on other levels the press stays
                // unhandled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    webView.browserView.showContextMenu(new OpWebView$WebviewBrowserContextMenuInfo(webView, hit));
                    webView.longPressHandled = true;
                }
                break;
            }
        }

        // Stops the parent from taking over the gesture once a menu is open or pending.
        if (webView.longPressHandled && webView.getParent() != null) {
            webView.getParent().requestDisallowInterceptTouchEvent(true);
        }

        return webView.longPressHandled;
    }
}
