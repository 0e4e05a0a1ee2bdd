/*
 * Adapts a WebView hit-test result into the browser's context-menu description. OpWebView$4 and
 * OpWebView$1 build it and pass it to browserView.showContextMenu. The type checks use the hit
 * type captured at construction. URLs come from the hit's extra or from an explicitly supplied
 * link URL, and the hit rectangle comes from the last touch-down point. Selection, media, plugin
 * and frame queries and the page data all return fixed values.
 */
package com.opera.android.browser.webview;

import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.webkit.WebView;

import com.opera.android.browser.BrowserContextMenuInfo;
import com.opera.android.browser.BrowserView;
import com.opera.android.op.WebReferrerPolicy;

class OpWebView$WebviewBrowserContextMenuInfo implements BrowserContextMenuInfo {
    /**
     * Link URL delivered by the href reply for image links; null when built directly from a hit.
     */
    private final String extra;
    private final Rect hitRect;
    private final WebView.HitTestResult hitTestResult;
    final OpWebView webView;
    private final int type;

    public OpWebView$WebviewBrowserContextMenuInfo(OpWebView webView, WebView.HitTestResult hitTestResult) {
        this(webView, hitTestResult, null);
    }

    public OpWebView$WebviewBrowserContextMenuInfo(OpWebView webView, WebView.HitTestResult hitTestResult,
            String extra) {
        this.webView = webView;
        this.hitTestResult = hitTestResult;
        this.extra = extra;
        // A 20-by-20 box centred on the last touch-down; a touch at (100, 300) gives left 90,
        // right 110, top 290, bottom 310.
        this.hitRect = new Rect();
        this.hitRect.left = webView.touchDownX - 10;
        this.hitRect.right = webView.touchDownX + 10;
        this.hitRect.top = webView.downY - 10;
        this.hitRect.bottom = webView.downY + 10;
        // The type is read once here, so hitTestResult must be non-null and later queries see the
        // hit as it was when the menu opened.
        this.type = this.hitTestResult.getType();
    }

    @Override
    public boolean isLink() {
        // 7 and 8 are HitTestResult.SRC_ANCHOR_TYPE and SRC_IMAGE_ANCHOR_TYPE, so both plain links
        // and image links count as links.
        return this.type == 7 || this.type == 8;
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public boolean isImage() {
        // 5 is HitTestResult.IMAGE_TYPE; an image link (8) is not reported as an image.
        return this.type == 5;
    }

    @Override
    public boolean isMedia() {
        return false;
    }

    @Override
    public boolean isEditable() {
        // 9 is HitTestResult.EDIT_TEXT_TYPE.
        return this.type == 9;
    }

    @Override
    public boolean isPlugin() {
        return false;
    }

    @Override
    public boolean isFrame() {
        return false;
    }

    @Override
    public boolean hasNoEditableText() {
        // Reads the platform's hidden text field through reflection; any reflection failure yields
        // null, which reports no editable text.
        return (Editable) OpWebView.access$1200(this.webView, "getEditableText") == null;
    }

    @Override
    public boolean canSelectText() {
        // Plain links allow selection only below API 16; images and image links never do; every
        // other type does.
        if (this.type == 7) {
            return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN;
        } else {
            return this.type != 5 && this.type != 8;
        }
    }

    @Override
    public String getLinkText() {
        return null;
    }

    @Override
    public WebReferrerPolicy getReferrerPolicy() {
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public String getLinkUrl() {
        // The href reply takes precedence; without one, the hit's extra is used.
        if (this.extra == null) {
            return this.hitTestResult.getExtra();
        }
        return this.extra;
    }

    @Override
    public String getSourceUrl() {
        return this.hitTestResult.getExtra();
    }

    @Override
    public BrowserView getBrowserView() {
        return this.webView.browserView;
    }

    @Override
    public android.graphics.Rect getHitRect() {
        return this.hitRect;
    }
}
