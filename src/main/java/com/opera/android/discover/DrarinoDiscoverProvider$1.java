/*
 * Carries an update string onto the web view's queue, then shows the provider's notification only
 * when that string is neither null nor "0", and hides it otherwise.
 */
package com.opera.android.discover;

class DrarinoDiscoverProvider$1 implements Runnable {
    final DrarinoDiscoverProvider provider;
    final String value;

    DrarinoDiscoverProvider$1(DrarinoDiscoverProvider paramDrarinoDiscoverProvider, String paramString)
    {
        this.provider = paramDrarinoDiscoverProvider;
        this.value = paramString;
    }

    @Override
    public void run()
    {
        this.provider.setNotificationVisible(DrarinoDiscoverProvider.callIsValidUpdate(this.provider, this.value));
    }
}
