/*
 * Stand-in for the PRDownloader library, which no registry serves: a download callback.
 */
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
