package com.opera.android;

/**
 * Posted when the tab menu is shown or hidden.
 */
public class TabMenuVisibilityChangedEvent {
    public final boolean visible;

    public TabMenuVisibilityChangedEvent(boolean visible) {
        this.visible = visible;
    }
}
