package com.opera.android.favorites;

/**
 * Fetched thumbnail bytes for one id; null when fetching failed.
 */
class PushedFavoriteManager$DownloadProgress {
    final int id;
    final byte[] data;

    PushedFavoriteManager$DownloadProgress(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }
}
