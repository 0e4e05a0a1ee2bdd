package com.opera.android.downloads;

/**
 * Event indicating that a new PCSDownload is inserted in the data set.
 */
public class PCSDownloadAddedEvent extends PCSDownloadEvent
{
    /**
     * Wraps the download that was just inserted into the data set.
     */
    public PCSDownloadAddedEvent(PCSDownload download)
    {
        super(download);
    }
}
