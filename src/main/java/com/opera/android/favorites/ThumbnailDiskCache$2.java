/*
 * Delayed-initialization task that marks the cache ready and tries to start it, since start also
 * needs the cell count and metrics.
 */
package com.opera.android.favorites;

import com.opera.android.DelayedInitializationManager;

class ThumbnailDiskCache$2 extends DelayedInitializationManager.Task {
    ThumbnailDiskCache$2(ThumbnailDiskCache cache, DelayedInitializationManager.TaskType type) {
        super(type);
        this.cache = cache;
    }

    @Override
    public void run() {
        this.cache.ready = true;
        this.cache.tryStart();
    }

    final ThumbnailDiskCache cache;
}
