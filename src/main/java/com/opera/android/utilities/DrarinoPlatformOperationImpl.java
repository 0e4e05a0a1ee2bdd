/*
 * Performs one platform operation: it clears a notification preference, calls DrarinoUtils.b with
 * the context and disables the network-change receiver component. The last two steps each swallow
 * any exception, so a failure in one does not stop the other. The preference step is not wrapped,
 * so an exception there ends the operation early.
 */
package com.opera.android.utilities;

import android.content.ComponentName;
import android.content.Context;

import com.opera.android.browser.obml.Platform$PlatformOperation;
import com.opera.android.pushednotification.NetworkChangedReceiver;
import com.opera.android.pushednotification.PushedNotificationPrefs;

public class DrarinoPlatformOperationImpl implements Platform$PlatformOperation {
    private final Context context;

    public DrarinoPlatformOperationImpl(Context context) {
        this.context = context;
    }

    @Override
    public void a() {
        PushedNotificationPrefs.b(this.context, "systemNotificationEnabled", false);
        try {
            DrarinoUtils.b(this.context);
        } catch (Exception e) {
        }
        try {
            ComponentName networkChangedReceiver = new ComponentName(this.context, NetworkChangedReceiver.class);
            // State 2 is COMPONENT_ENABLED_STATE_DISABLED, and flags 0 leave out DONT_KILL_APP.
            this.context.getPackageManager().setComponentEnabledSetting(networkChangedReceiver, 2, 0);
        } catch (Exception e2) {
        }
    }
}
