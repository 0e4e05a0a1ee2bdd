package com.opera.android;

import android.content.Context;

import com.opera.android.settings.SettingsManager;

import unnamed.StatisticsSdk;

/**
 * Reports the install referrer that InstallReferrerReceiver stored to the statistics SDK, as the
 * "install_referrer" event (dropped when the SDK was not initialised).
 */
final class ReferrerTracker {

    private ReferrerTracker() {
    }

    static void track(Context context) {
        StatisticsSdk.trackEvent("install_referrer",
                SettingsManager.getInstance().getInstallReferrer(), true);
    }
}
