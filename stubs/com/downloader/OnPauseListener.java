/*
 * Stand-in for the PRDownloader library, which no registry serves: a download callback.
 */
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
