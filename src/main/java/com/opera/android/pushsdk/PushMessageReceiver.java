package com.opera.android.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if ("com.opera.android.pushsdk.action.NEED_DS".equals(action)) {
            onNeedDs(context);
        } else if ("com.opera.android.pushsdk.action.CLICK".equals(action)) {
            String id = intent.getStringExtra("message_id");
            String url = intent.getStringExtra("message_url");
            onClick(context, id, url);
        } else if ("com.opera.android.pushsdk.action.DELETE".equals(action)) {
            String id = intent.getStringExtra("message_id");
            String url = intent.getStringExtra("message_url");
            onDelete(context, id, url);
        }
    }

    /**
     * Handle user click on notification bar alert
     * @param context
     * @param id message id
     * @param url message url
     */
    protected abstract void onClick(Context context, String id, String url);

    /**
     * Handle a deleted in system notification bar
     * @param context
     * @param id message id
     * @param url message url
     */
    protected abstract void onDelete(Context context, String id, String url);

    /**
     * Handle a NEED_DS request
     * @param context
     */
    protected abstract void onNeedDs(Context context);
}
