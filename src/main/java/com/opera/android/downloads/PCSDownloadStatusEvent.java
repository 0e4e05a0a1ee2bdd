/*
 * Event pairing a download with one status value, both fixed at construction.
 */
package com.opera.android.downloads;

class PCSDownloadStatusEvent extends PCSDownloadEvent {
    final PCSDownload.Status status;
    PCSDownloadStatusEvent(PCSDownload download, PCSDownload.Status status) {
        super(download);
        this.status=status;
    }
}
