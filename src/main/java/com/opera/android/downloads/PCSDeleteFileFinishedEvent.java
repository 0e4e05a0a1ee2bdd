/*
 * Pairs a download, passed to the PCSDownloadEvent constructor, with a final success flag.
 */
package com.opera.android.downloads;

class PCSDeleteFileFinishedEvent extends PCSDownloadEvent
{
    final boolean success;

    PCSDeleteFileFinishedEvent(PCSDownload download, boolean success)
    {
        super(download);
        this.success = success;
    }
}
