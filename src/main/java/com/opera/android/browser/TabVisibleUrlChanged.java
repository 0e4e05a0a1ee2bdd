package com.opera.android.browser;

/**
 * Posted when the URL that a tab shows changes.
 */
public class TabVisibleUrlChanged extends TabBaseEvent {
    public final String url;

    public TabVisibleUrlChanged(Tab tab, String url) {
        super(tab);
        this.url = url;
    }
}
