/*
 * Broadcast receiver that resumes push scheduling, but only when FileUtils2.isFroyoOrLater and
 * FileUtils2.isNetworkAvailable both return true for the given context.
 */
package com.opera.android.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.FileUtils2;

public class PushServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (FileUtils2.isFroyoOrLater() && FileUtils2.isNetworkAvailable(context)) {
            PushManager.getInstance().resumePush();
        }
    }
}
