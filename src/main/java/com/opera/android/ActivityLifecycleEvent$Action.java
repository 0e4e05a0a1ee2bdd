package com.opera.android;

/**
 * Lifecycle steps an ActivityLifecycleEvent can report; there is no create step.
 */
public enum ActivityLifecycleEvent$Action {
        RESUME,
        PAUSE,
        DESTROY
    }
