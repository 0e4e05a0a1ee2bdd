package com.opera.android.adfilter;

import com.opera.android.settings.SettingChangedEvent;

class AdFilterManager$EventHandler {
    final AdFilterManager manager;

    AdFilterManager$EventHandler(AdFilterManager adFilterManager) {
        this.manager = adFilterManager;
    }

    /**
     * Flags are reread first so that startAsyncLoad sees the new enabled state.
     */
    public void onSettingChanged(SettingChangedEvent event) {
        if (event.key.equals("ad_filter_webpage_ads_and_block_popups")) {
            this.manager.readFilterSettings();
            this.manager.startAsyncLoad();
        }
    }
}
