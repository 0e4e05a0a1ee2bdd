/*
 * Event for a PCSDownload whose removal task ended, carrying whether the removal succeeded.
 */
package com.opera.android.downloads;

class PCSRemoveTaskFinishedEvent extends PCSDownloadEvent {
    final boolean succeeded;

    PCSRemoveTaskFinishedEvent(PCSDownload download, boolean succeeded) {
        super(download);
        this.succeeded = succeeded;
    }
}
