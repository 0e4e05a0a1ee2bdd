package com.opera.android.browser;

/**
 * Posted when a tab becomes the active one.
 */
public class TabActivatedEvent extends TabBaseEvent {
    public TabActivatedEvent(Tab tab) {
        super(tab);
    }
}
