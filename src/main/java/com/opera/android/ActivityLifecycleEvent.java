/*
 * Immutable event stating which of three lifecycle steps happened: resume, pause or destroy.
 */
package com.opera.android;

public class ActivityLifecycleEvent {
    public final Action action;

    public ActivityLifecycleEvent(Action action) {
        this.action = action;
    }

    public enum Action {
        RESUME,
        PAUSE,
        DESTROY
    }
}
