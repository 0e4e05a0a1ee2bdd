/*
 * Pairs a URL with a not-yet-started flag, tied to its owning cache manager.
 */
package com.bc.cache;

public class PendingItem {

    final AdCacheManager owner;
    boolean started;
    String url;

    public PendingItem(AdCacheManager adCacheManager, String url) {
        super();
        this.owner = adCacheManager;
        this.started = false;
        this.url = url;
    }
}
