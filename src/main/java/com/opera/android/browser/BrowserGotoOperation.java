/*
 * An immutable request to open url with its origin. The two-argument constructor targets the
 * current tab; the three-argument form can target a new foreground or background tab.
 */
package com.opera.android.browser;

public class BrowserGotoOperation {
    public final String url;
    public final Browser.UrlOrigin origin;
    public final GotoType gotoType;

    public BrowserGotoOperation(String url, Browser.UrlOrigin origin) {
        this(url, origin, GotoType.CURRENT_TAB);
    }

    public BrowserGotoOperation(String url, Browser.UrlOrigin origin, GotoType gotoType) {
        this.url = url;
        this.origin = origin;
        this.gotoType = gotoType;
    }

    public enum GotoType {
        CURRENT_TAB,
        NEW_TAB_FOREGROUND,
        NEW_TAB_BACKGROUND,
    }
}
