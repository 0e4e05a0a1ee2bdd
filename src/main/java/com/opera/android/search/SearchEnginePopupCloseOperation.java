/*
 * Carries the animated flag that SearchEnginePopupFragment's subscriber copies before closing the
 * popup.
 */
package com.opera.android.search;

public class SearchEnginePopupCloseOperation {
    public final boolean animated;

    public SearchEnginePopupCloseOperation(boolean animated) {
        this.animated = animated;
    }
}
