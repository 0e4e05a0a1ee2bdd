package com.opera.android.startpage;

/**
 * Posted when the start page's background is shown or hidden.
 */
public class BackgroundChangedEvent {
    public final boolean visible;

    public BackgroundChangedEvent(boolean visible) {
        this.visible = visible;
    }
}
