package com.opera.android.browser;

/**
 * Posted when a tab has been closed.
 */
public class TabRemovedEvent extends TabBaseEvent {
    public TabRemovedEvent(Tab tab) {
        super(tab);
    }
}
