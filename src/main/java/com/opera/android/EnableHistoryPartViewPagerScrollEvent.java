package com.opera.android;

/**
 * Asks the browser view to let the user swipe between the parts of a tab's history, or not.
 */
public class EnableHistoryPartViewPagerScrollEvent {
    public final boolean enabled;

    public EnableHistoryPartViewPagerScrollEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
