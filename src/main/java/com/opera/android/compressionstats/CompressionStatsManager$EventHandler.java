package com.opera.android.compressionstats;

import com.opera.android.ActivityLifecycleEvent;
import com.opera.android.ConnectivityChangedEvent;

/**
 * Component hooking the CompressionStatsManager into the application event
 * loop.
 */
class CompressionStatsManager$EventHandler {
    final CompressionStatsManager manager;

    CompressionStatsManager$EventHandler(CompressionStatsManager manager) {
        this.manager = manager;
    }

    public void onActivityLifecycleEvent(ActivityLifecycleEvent event) {
        // Only PAUSE triggers a flush. Other lifecycle actions are ignored.
        if(event.action == ActivityLifecycleEvent.Action.PAUSE) manager.flushToStorage();
    }

    public void onConnectivityChanged(ConnectivityChangedEvent changeEvent) {
        // The flag takes effect for traffic recorded after this event.
        manager.onMobileNetwork = changeEvent.mobile;
    }
}
