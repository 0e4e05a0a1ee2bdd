/*
 * Immutable event carrying a single editMode flag.
 */
package com.opera.android.downloads;

class PCSDownloadViewEditModeChangedEvent {
    final boolean editMode;

    PCSDownloadViewEditModeChangedEvent(boolean editMode) {
        this.editMode = editMode;
    }
}
