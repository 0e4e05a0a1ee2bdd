package com.obvenix.cbxlib.presenter.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvenix.cbxlib.common.AdConstants;

final class ActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (AdConstants.ACTION_DOWNLOAD_FINISHED.equals(intent.getAction())) {
            BusServer.handler.sendEmptyMessage(4);
        }

        if (AdConstants.ACTION_SILENT_DOWNLOAD_FINISHED.equals(intent.getAction())) {
            BusServer.handler.sendEmptyMessage(10);
        }
    }
}
