/*
 * Immutable event carrying one boolean, selected, set when constructed.
 */
package com.opera.android.downloads;

class DownloadEditModeSelectedEvent {
    final boolean selected;

    DownloadEditModeSelectedEvent(boolean selected) {
        this.selected = selected;
    }
}
