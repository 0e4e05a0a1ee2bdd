package com.obvadex.b.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the button taps of the download notification: "continue" and "fail" restart the
 * download (0), "paused" pauses it (1), "cancel" removes the notification (2).
 */
public class DownloadReceiver extends BroadcastReceiver {
    public interface BroadcastListener {
        void onReceive(int type);
    }

    private final BroadcastListener listener;

    public DownloadReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra("state");
        if ("continue".equals(state) || "fail".equals(state)) {
            listener.onReceive(0);
        } else if ("paused".equals(state)) {
            listener.onReceive(1);
        } else if ("cancel".equals(state)) {
            listener.onReceive(2);
        }
    }
}
