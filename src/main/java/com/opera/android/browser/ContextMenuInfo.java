/*
 * Supplies the browser view and hit-test rectangle for a context menu.
 */
package com.opera.android.browser;

import android.graphics.Rect;

public interface ContextMenuInfo {
    BrowserView getBrowserView();

    Rect getHitTestRect();
}
