package com.obvenix.cbxlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obvenix.cbxlib.common.AdConstants;
import com.obvenix.cbxlib.presenter.MainPresenter;
import com.obvenix.cbxlib.presenter.ServerPresenter;
import com.obvenix.cbxlib.util.AdTracker;

public class CustomAdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (AdConstants.ACTION_TRACKER_NOTIFY.equals(intent.getAction())) {
                SharedPreferences prefs = context.getSharedPreferences(AdConstants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
                int id = prefs.getInt(AdConstants.KEY_TRACKER_ID, 0);
                AdTracker.getInstance().track(context, id);
                MainPresenter.getInstance().refresh(context);
            }

            if (AdConstants.ACTION_SERVER_NOTIFY.equals(intent.getAction())) {
                ServerPresenter.getInstance(context).handleNotify();
            }

            if (AdConstants.ACTION_SWITCHER.equals(intent.getAction())) {
                SharedPreferences prefs = context.getSharedPreferences(AdConstants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
                prefs.edit().putBoolean(AdConstants.KEY_SWITCHER_ENABLED, true).commit();
                context.sendBroadcast(new Intent(AdConstants.ACTION_TRACKER_NOTIFY));
            }
        }
    }
}
