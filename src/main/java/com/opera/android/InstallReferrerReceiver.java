/*
 * Broadcast receiver that saves the received referrer string in settings and then calls
 * ReferrerTracker.track with the context.
 */
package com.opera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.opera.android.settings.SettingsManager;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra gives null when the extra is missing, so null is stored in that case.
        SettingsManager.getInstance().setInstallReferrer(
                intent.getStringExtra("referrer"));

        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        }
        ReferrerTracker.track(context);
    }
}
