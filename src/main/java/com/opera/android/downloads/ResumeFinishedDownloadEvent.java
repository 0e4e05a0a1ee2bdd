/*
 * Download event wrapping a Download item and adding no fields of its own.
 */
package com.opera.android.downloads;

class ResumeFinishedDownloadEvent extends DownloadEvent {

    ResumeFinishedDownloadEvent(Download item) {
        super(item);
    }
}
