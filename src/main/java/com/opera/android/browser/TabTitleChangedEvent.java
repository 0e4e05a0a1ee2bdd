package com.opera.android.browser;

/**
 * Posted when the title of a tab's page changes.
 */
public class TabTitleChangedEvent extends TabBaseEvent {
    public final String title;

    public TabTitleChangedEvent(Tab tab, String title) {
        super(tab);
        this.title = title;
    }
}
