package com.opera.android.browser;

/**
 * Posted when a tab has navigated, or has stopped being on a navigated page.
 */
public class TabNavigatedEvent extends TabBaseEvent {
    public final boolean navigated;

    public TabNavigatedEvent(Tab tab, boolean navigated) {
        super(tab);
        this.navigated = navigated;
    }
}
