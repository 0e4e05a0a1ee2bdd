package com.opera.android;

/**
 * Posted when a fullscreen fragment is shown (true) or hidden (false).
 */
public class FullscreenFragmentShownEvent {
    public final boolean shown;

    public FullscreenFragmentShownEvent(boolean shown) {
        this.shown = shown;
    }
}
