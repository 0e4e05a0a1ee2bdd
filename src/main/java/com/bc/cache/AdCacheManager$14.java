/*
 * Runnable that only loads the ad cache through the manager, with no refresh afterward.
 */
package com.bc.cache;

class AdCacheManager$14 implements Runnable {
    final AdCacheManager manager;

    AdCacheManager$14(AdCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.loadAdCache();
    }
}
