/*
 * A dispatcher task that only adds a cache manager reference; id, job and listener go to the
 * parent.
 */
package com.bc.cache;

import com.bc.common.TaskDispatcher;

 class CacheTask extends TaskDispatcher.Task {
    final AdCacheManager owner;

    public CacheTask(AdCacheManager adCacheManager, int i, TaskDispatcher.Job job, TaskDispatcher.Listener listener) {
        super(i, job, listener);
        this.owner = adCacheManager;
    }
}
