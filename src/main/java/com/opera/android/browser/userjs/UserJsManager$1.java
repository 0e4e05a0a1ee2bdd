package com.opera.android.browser.userjs;

import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.Map;

/**
 * Handles messages on the looper of the thread that created the manager.
 */
class UserJsManager$1 extends Handler {

    final UserJsManager manager;

    UserJsManager$1(UserJsManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                // Message 1 arrives after loadScripts finishes. Queued loaders run first; after
                // that, started lets later calls run directly.
                for (Iterator iterator = manager.pendingLoaders
                        .entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    manager.runScript((JsLoader) entry.getKey(), (String) entry.getValue());
                }

                // Cleared only after the loop, since clearing the map during iteration would break
                // the iterator.
                manager.pendingLoaders.clear();
                manager.started = true;
                break;
        }
    }
}
