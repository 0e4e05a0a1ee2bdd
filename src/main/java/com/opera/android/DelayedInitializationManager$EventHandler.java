package com.opera.android;

import unnamed.StartupCompleteEvent;

class DelayedInitializationManager$EventHandler {
    final DelayedInitializationManager manager;

    DelayedInitializationManager$EventHandler(DelayedInitializationManager manager) {
        this.manager = manager;
    }

    /**
     * Runs once: after unregistering, queued tasks start running on the main looper.
     */
    public void onFirstFrameDrawn(StartupCompleteEvent event) {
        manager.firstFrameDrawn = true;
        EventDispatcher.unregister(manager.eventHandler);
        manager.eventHandler = null;
        manager.postIfPending();
    }
}
