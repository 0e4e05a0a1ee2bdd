/*
 * Base for events about one PCSDownload, fixed at construction.
 */
package com.opera.android.downloads;

public abstract class PCSDownloadEvent {
    public final PCSDownload download;

    public PCSDownloadEvent(PCSDownload download) {
        this.download = download;
    }
}
