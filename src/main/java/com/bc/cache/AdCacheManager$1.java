/*
 * Runnable that uses the owning manager to load the ad cache and then refresh it, in that order.
 */
package com.bc.cache;

// 初始化加载和刷新缓存
class AdCacheManager$1 implements Runnable {
    final AdCacheManager manager;

    AdCacheManager$1(AdCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.loadAdCache();
        this.manager.refreshCache();
    }
}
