/*
 * Runnable posted by scheduleCleanup that clears the pending flag, so later events refresh again,
 * then re-caches visible thumbnails.
 */
package com.opera.android.favorites;

class ThumbnailDiskCache$1 implements Runnable {
    ThumbnailDiskCache$1(ThumbnailDiskCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        this.cache.delayPending = false;
        this.cache.cacheVisible();
    }

    final ThumbnailDiskCache cache;
}
