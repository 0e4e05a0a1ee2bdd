/*
 * Deferred step of the page script's setLatestItem call. Run through the web view's post, it
 * stores the given id as the provider's discover id and saves it in settings, where the next
 * content poll reads it.
 */
package com.opera.android.discover;

class DrarinoDiscoverProvider$DiscoverNotificationJSInterface$1 implements Runnable {
    final DrarinoDiscoverProvider$DiscoverNotificationJSInterface jsInterface;
    final String value;

    DrarinoDiscoverProvider$DiscoverNotificationJSInterface$1(DrarinoDiscoverProvider$DiscoverNotificationJSInterface paramDiscoverNotificationJSInterface, String paramString)
    {
        this.jsInterface = paramDiscoverNotificationJSInterface;
        this.value = paramString;
    }

    @Override
    public void run()
    {
        DrarinoDiscoverProvider.callStoreId(this.jsInterface.provider, this.value);
    }
}
