package com.obvadex.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by NewAdDownLoadService while it runs, to hear of apps installed, replaced or
 * removed after a download.
 */
public class ObvaDexReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null) {
            ObvaDexLogUtil.d(intent.getAction() + ": " + intent.getData().getSchemeSpecificPart());
        }
    }
}
