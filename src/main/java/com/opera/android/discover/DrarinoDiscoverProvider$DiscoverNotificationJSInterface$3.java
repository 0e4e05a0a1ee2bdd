/*
 * Deferred step of the page script's refresh call. Posted to the web view, it asks the provider to
 * reload, which goes ahead only when no load is running.
 */
package com.opera.android.discover;

class DrarinoDiscoverProvider$DiscoverNotificationJSInterface$3 implements Runnable {
    final DrarinoDiscoverProvider$DiscoverNotificationJSInterface jsInterface;

    DrarinoDiscoverProvider$DiscoverNotificationJSInterface$3(DrarinoDiscoverProvider$DiscoverNotificationJSInterface paramDiscoverNotificationJSInterface)
    {
        this.jsInterface = paramDiscoverNotificationJSInterface;
    }

    @Override
    public void run()
    {
        this.jsInterface.provider.reload();
    }
}
