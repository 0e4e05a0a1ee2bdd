/*
 * Stand-in for the Pangle (bytedance) ad SDK, which no registry serves: the download control of an
 * app ad.
 */
package com.bytedance.sdk.openadsdk;

public interface DownloadStatusController {
    void cancelDownload();

    void changeDownloadStatus();
}
