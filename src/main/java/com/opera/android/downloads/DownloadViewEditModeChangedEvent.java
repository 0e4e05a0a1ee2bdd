/*
 * Event carrying a download view's new edit-mode flag.
 */
package com.opera.android.downloads;

class DownloadViewEditModeChangedEvent {
	final boolean editMode;

	DownloadViewEditModeChangedEvent(boolean editMode) {
		this.editMode = editMode;
	}
}
