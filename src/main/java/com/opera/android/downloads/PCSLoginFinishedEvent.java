/*
 * Immutable event holding success and showError flags; the one-argument constructor sets showError
 * to false.
 */
package com.opera.android.downloads;

class PCSLoginFinishedEvent {
    final boolean showError;
    final boolean success;

    PCSLoginFinishedEvent(boolean success) {
        this(success, false);
    }

    PCSLoginFinishedEvent(boolean success, boolean showError) {
        this.success = success;
        this.showError = showError;
    }
}
