package com.opera.android.bream;

/**
 * Posted through EventDispatcher when pushed content finishes. icons carries the hasIcons flag.
 */
public class PushedContentListener$FinishedEvent {
    public final boolean icons;

    public PushedContentListener$FinishedEvent(boolean icons) {
        this.icons = icons;
    }
}
