package com.opera.android;

/**
 * Posted once the app has started and shows its first screen; restored tells whether the tabs
 * of an earlier session were restored.
 */
public class ApplicationReadyEvent {
    public final boolean restored;

    public ApplicationReadyEvent(boolean restored) {
        this.restored = restored;
    }
}
