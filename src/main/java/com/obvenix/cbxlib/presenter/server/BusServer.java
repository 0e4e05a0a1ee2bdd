package com.obvenix.cbxlib.presenter.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.obvenix.cbxlib.common.AdConstants;
import com.obvenix.cbxlib.presenter.ServerPresenter;
import com.obvenix.cbxlib.util.NetworkUtils;
import com.obvenix.cbxlib.util.ServiceUtils;

public class BusServer extends Service {
    static Handler handler;
    private ActionReceiver receiver;

    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, BusServer.class);
            context.startService(intent);

        } catch (Throwable ignored) {
        }
    }

    void handleRequest(String result) {
        if (ServerPresenter.getInstance(this).handleConfig(result)) {
            handler.sendEmptyMessage(2);
        }
    }

    private void createHandler() {
        handler = new ServerHandler(this, getMainLooper());
    }

    private void scheduleNext() {
        int delay = ServerPresenter.getInstance(this).getFetchDelay();
        if (delay == 0) {
            fetchData();
        } else if (delay > 0) {
            handler.sendEmptyMessageDelayed(9, delay);
        }
    }

    final void fetchData() {
        if (ServiceUtils.canRequest(this)) {
            ResponseHandler mCallback = new ResponseHandler();
            ServerPresenter.getInstance(this).requestConfig(mCallback);
        }
    }

    final void notifyReady() {
        if (ServerPresenter.getInstance(this).isReady()) {
            handler.sendEmptyMessage(3);
        }
    }

    final void updateState() {
        if (NetworkUtils.isWifiConnected(this)) {
            ServerPresenter.getInstance(this).loadOnWifi();

        } else {
            ServerPresenter.getInstance(this).loadOnMobile();
        }
    }

    final void registerListener() {
        ServerPresenter.getInstance(this).handleDownloaded(new ReadyListener(this));
    }

    final void checkAvailable() {
        if (ServerPresenter.getInstance(this).hasNextTask()) {
            handler.sendEmptyMessage(6);
        }
    }

    final void registerFailureListener() {
        ServerPresenter.getInstance(this).runNextTask(new FailureListener(this));
    }

    final void stopRequests() {
        ServerPresenter.getInstance(this).finishTask();
    }

    final void retryIfNeeded() {
        if (ServerPresenter.getInstance(this).shouldRetry()) {
            fetchData();
        }
    }

    final void registerActionReceiver() {
        unregisterActionReceiver();

        if (receiver == null) {
            receiver = new ActionReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(AdConstants.ACTION_DOWNLOAD_FINISHED);
        filter.addAction(AdConstants.ACTION_SILENT_DOWNLOAD_FINISHED);
        registerReceiver(receiver, filter);
    }

    final void unregisterActionReceiver() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                receiver = null;

            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (handler == null) {
            createHandler();
        }
        scheduleNext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (handler == null) {
            createHandler();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
