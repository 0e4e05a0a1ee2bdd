/*
 * Holds a search query and where its result opens; the single-argument constructor opens it in the
 * current tab.
 */
package com.opera.android.search;

import com.opera.android.browser.BrowserGotoOperation;

public class SearchOperation {
    public final String query;
    public final BrowserGotoOperation.GotoType gotoType;

    public SearchOperation(final String query) {
        this(query, BrowserGotoOperation.GotoType.CURRENT_TAB);
    }

    public SearchOperation(final String query, final boolean createTabInForeground) {
        // False maps to CURRENT_TAB, not to a background tab.
        this(query, createTabInForeground ? BrowserGotoOperation.GotoType.NEW_TAB_FOREGROUND : BrowserGotoOperation.GotoType.CURRENT_TAB);
    }

    public SearchOperation(final String query, final BrowserGotoOperation.GotoType gotoType) {
        this.query = query;
        this.gotoType = gotoType;
    }
}
