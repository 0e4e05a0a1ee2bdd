/*
 * Runnable that adds a duration to the total stored under the active_time preference key, which
 * counts as 0 when absent, and then notifies the manager.
 */
package com.bc.cache;

import com.bc.utils.SharedPreferencesUtils;

// 累加激活时间
class AdCacheManager$12 implements Runnable {
    final long duration;
    final AdCacheManager manager;

    AdCacheManager$12(AdCacheManager manager, long duration) {
        this.manager = manager;
        this.duration = duration;
    }

    @Override
    public void run() {
        long activeTime = SharedPreferencesUtils.getLongSP(this.manager.context, "active_time", 0);
        SharedPreferencesUtils.putLongSP(this.manager.context, "active_time", activeTime + this.duration);
        // Runs after the write, e.g. with 1000 stored and a duration of 500, 1500 is already saved
        // when this is called.
        this.manager.onActiveTimeUpdated();
    }
}
