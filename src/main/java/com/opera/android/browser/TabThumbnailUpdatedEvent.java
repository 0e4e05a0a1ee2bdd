package com.opera.android.browser;

/**
 * Posted when a tab's thumbnail has been set; changed tells whether the picture differs from the
 * one before.
 */
public class TabThumbnailUpdatedEvent extends TabBaseEvent {
    public final boolean changed;

    public TabThumbnailUpdatedEvent(Tab tab, boolean changed) {
        super(tab);
        this.changed = changed;
    }
}
