/*
 * Listener registered with EventDispatcher by the JS interface's constructor. When a
 * SettingChangedEvent for the "compression" key arrives, it reads the current compression setting
 * and pushes it to the page through updateTurboStatus.
 */
package com.opera.android.browser.webview;

import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;

class DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$EventHandler {
    final DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface jsInterface;

    DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$EventHandler(
        DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public void onSettingChanged(SettingChangedEvent event) {
        if (event.key.equals("compression")) {
            this.jsInterface.updateTurboStatus(SettingsManager.getInstance().getCompression());
        }
    }
}
