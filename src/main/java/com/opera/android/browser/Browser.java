package com.opera.android.browser;

import com.opera.android.CachableBitmap;

/**
 * The kinds of browser engine a tab can use, and the types that tabs and their views share.
 */
public interface Browser {

    /**
     * The engines a page can be shown with. Webview, the platform's WebView, is the default.
     */
    enum Type {
        Chromium, OBML, Webview;

        public static Type getDefault() {
            return Webview;
        }
    }

    /**
     * Where a URL that a tab loads came from.
     */
    enum UrlOrigin {
        Typed, Link, UiLink, Bookmark, Favorite, History, HomeScreenShortcut, External
    }

    /**
     * How eagerly a bitmap of the page is taken.
     */
    enum BitmapRequestFlag {
        None, LoadingFinished, Lazy
    }

    /**
     * Gets the bitmap of a page that it asked for.
     */
    interface BitmapRequester {
        void onBitmapReady(CachableBitmap bitmap);
    }

    /**
     * Asks a browser view for a callback on its next frame.
     */
    interface FrameCallbackRequester {
    }
}
