/*
 * Deferred step of the page script's requestStartupPing call. It is posted to the web view, so the
 * RequestPingEvent is dispatched from that view's thread and not from the JavaScript bridge
 * thread.
 */
package com.opera.android.discover;

import com.opera.android.EventDispatcher;
import com.opera.android.statistic.RequestPingEvent;

class DrarinoDiscoverProvider$DiscoverNotificationJSInterface$2 implements Runnable {
    final DrarinoDiscoverProvider$DiscoverNotificationJSInterface jsInterface;

    DrarinoDiscoverProvider$DiscoverNotificationJSInterface$2(DrarinoDiscoverProvider$DiscoverNotificationJSInterface paramDiscoverNotificationJSInterface)
    {
        this.jsInterface = paramDiscoverNotificationJSInterface;
    }

    @Override
    public void run()
    {
        EventDispatcher.post(new RequestPingEvent());
    }
}
