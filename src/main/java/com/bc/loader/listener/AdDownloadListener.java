/*
 * Callback contract that reports an app download's start, progress, completion or failure, and its
 * installation.
 */
package com.bc.loader.listener;

public interface AdDownloadListener {
    void onDownloadStart();

    void onDownloadProgress(int progress);

    void onDownloadComplete();

    void onDownloadFailed(String errmsg);

    void onInstalled();
}
