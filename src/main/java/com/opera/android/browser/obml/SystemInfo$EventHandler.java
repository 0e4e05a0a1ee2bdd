/*
 * Relays dispatcher events to SystemInfo: connectivity changes are passed as four flags to the
 * native b, and a change of the install_referrer setting re-decodes the referrer.
 */
package com.opera.android.browser.obml;

import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.settings.SettingChangedEvent;

class SystemInfo$EventHandler {

    public void onConnectivityChanged(ConnectivityChangedEvent event) {
        SystemInfo.b(event.success, event.available, event.connected, event.mobile);
    }

    public void onSettingChanged(SettingChangedEvent event) {
        if (event.key.equals("install_referrer")) {
            // Skipped until an instance exists, because the constructor decodes the referrer
            // itself.
            if (null != SystemInfo.instance) {
                SystemInfo.instance.SetReferrer(SystemInfo.decodeReferrer());
            }
        }
    }
}
