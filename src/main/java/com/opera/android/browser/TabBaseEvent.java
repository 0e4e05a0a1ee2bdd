package com.opera.android.browser;

/**
 * Base of the events that concern one tab.
 */
public class TabBaseEvent {
    public final Tab tab;

    public TabBaseEvent(Tab tab) {
        this.tab = tab;
    }
}
