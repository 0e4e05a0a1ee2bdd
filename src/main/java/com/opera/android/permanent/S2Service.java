package com.opera.android.permanent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The keep-alive's service in its second process (":ete2"), named in Permanent's eternity config
 * beside R2Receiver: starting it keeps that process running; it does no work of its own.
 */
public class S2Service extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
