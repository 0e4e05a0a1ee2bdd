package com.obvenix.cbxlib.presenter.server;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ServerHandler extends Handler {
    final BusServer server;

    ServerHandler(BusServer busServer, Looper looper) {
        super(looper);
        server = busServer;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            default:
                break;
            case 1:
                server.handleRequest((String) msg.obj);
                break;
            case 2:
                server.notifyReady();
                break;
            case 3:
                server.updateState();
                server.registerActionReceiver();
                break;
            case 4:
                server.unregisterActionReceiver();
                server.registerListener();
                break;
            case 5:
                server.checkAvailable();
                break;
            case 6:
                server.registerFailureListener();
                break;
            case 7:
                server.stopRequests();
                break;
            case 8:
                server.retryIfNeeded();
                break;
            case 9:
                server.fetchData();
                break;
            case 10:
                server.unregisterActionReceiver();
                break;
        }
    }
}
