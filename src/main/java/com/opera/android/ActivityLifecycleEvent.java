package com.opera.android;

/**
 * Event holding a single lifecycle action; the constructor does not check it.
 */
public class ActivityLifecycleEvent {
    public final ActivityLifecycleEvent$Action action;

    public ActivityLifecycleEvent(ActivityLifecycleEvent$Action action) {
        this.action = action;
    }
}
