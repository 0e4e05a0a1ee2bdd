package com.bc.cache;

import com.bc.common.EventCenter$EventListener;
import com.bc.common.EventCenter$EventResult;
import com.bc.common.EventCenter$EventType;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;

/**
 * Event listener tied to one ad: it logs an info message when the event content is null or not
 * equal to that ad, and otherwise does nothing. The event type and result are ignored.
 */
class AdCacheManager$15 implements EventCenter$EventListener {
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$15(AdCacheManager manager, AdInfo adInfo) {
        this.manager = manager;
        this.adInfo = adInfo;
    }

    @Override
    public void onEvent(EventCenter$EventType type, Object content, EventCenter$EventResult result) {
        // The null test comes first, so equals is never called on a null content.
        if (content == null || !content.equals(this.adInfo)) {
            Logger.i("AdCacheManager", "this ISDKWrapper does not exec onEvent method");
        }
    }
}
