/*
 * Sets up this build's application services. initialize registers two ObmlMessageBus listeners and
 * the platform bridge, then delegates to the base class with the callback unchanged. initServices
 * runs search initialization and setup, and the factory methods supply the default favorites and
 * settings implementations.
 */
package com.opera.android;

import android.content.Context;

import com.opera.android.browser.obml.ObmlMessageBus;
import com.opera.android.favorites.DefaultFavoritesStore;
import com.opera.android.favorites.FavoritesStore;
import com.opera.android.platform.PlatformBridge;
import com.opera.android.search.SearchInitializer;
import com.opera.android.search.SearchSetup;
import com.opera.android.settings.DefaultSettingsManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ObmlPreloadListener;
import com.opera.android.utilities.ObmlSyncListener;

public class DrarinoApplication extends BaseApplication {

    @Override
    protected void initServices(Context context) {
        // The initializer takes the context and runs before the argument-free setup step.
        SearchInitializer.init(context);
        SearchSetup.setup();
    }

    @Override
    protected void onCreateInternal() {
    }

    @Override
    public void initialize(final Runnable callback) {
        // These registrations happen before super.initialize, so both listeners and the bridge
        // already exist when base initialization starts.
        ObmlMessageBus.register(new ObmlPreloadListener(this));
        ObmlMessageBus.register(new ObmlSyncListener(this));
        PlatformBridge.init(this);
        super.initialize(callback);
    }

    @Override
    protected FavoritesStore createFavorites() {
        return new DefaultFavoritesStore();
    }

    @Override
    protected SettingsManager createSettingsManager() {
        return new DefaultSettingsManager();
    }

}
