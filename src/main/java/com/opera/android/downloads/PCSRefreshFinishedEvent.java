/*
 * Event carrying whether a refresh of the PCS content succeeded.
 */
package com.opera.android.downloads;

class PCSRefreshFinishedEvent {
    final boolean succeeded;

    PCSRefreshFinishedEvent(boolean succeeded) {
        this.succeeded = succeeded;
    }
}
