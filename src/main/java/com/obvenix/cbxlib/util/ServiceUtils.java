package com.obvenix.cbxlib.util;

import android.content.Context;
import android.net.NetworkInfo;

import com.obvenix.cbxlib.net.client.HttpClient;

public class ServiceUtils {
    /**
     * A request is only worth making while some network is connected.
     */
    public static boolean canRequest(Context context) {
        NetworkInfo info = NetworkUtils.getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * One download at a time: true while the client still has a download in progress.
     */
    public static boolean isDownloadRunning(Context context) {
        return HttpClient.getInstance().isDownloading();
    }
}
