package com.opera.android.browser;

/**
 * One page in a tab's back/forward history.
 */
public interface NavigationEntry {
    int getId();

    String getUrl();

    String getOriginalUrl();

    String getTitle();

    boolean isRedirect();

    /**
     * Whether the entry is kept when the tab's state is saved; every entry is, unless its kind
     * says otherwise.
     */
    default boolean isPersistable() {
        return true;
    }
}
