/*
 * Stand-in for the scheduling engine of the obvenix ad library (absent from the sources): it holds
 * the ad server's task configuration for BusServer. This stand-in has no ad server, so it never
 * fetches (delay -1), accepts no configuration and has no task; BusServer's own flow runs and
 * stays idle.
 */
package com.obvenix.cbxlib.presenter;

import android.content.Context;

import com.obvenix.cbxlib.net.client.ResponseCallback;
import com.obvenix.cbxlib.net.model.HttpResponse;
import com.obvenix.cbxlib.presenter.server.FinishCallback;

public class ServerPresenter {
    private static ServerPresenter instance;

    public static synchronized ServerPresenter getInstance(Context context) {
        if (instance == null) {
            instance = new ServerPresenter();
        }
        return instance;
    }

    public int getFetchDelay() {
        return -1;
    }

    public void requestConfig(ResponseCallback<HttpResponse> callback) {
    }

    public boolean handleConfig(String config) {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public void loadOnWifi() {
    }

    public void loadOnMobile() {
    }

    public void handleDownloaded(FinishCallback callback) {
    }

    public boolean hasNextTask() {
        return false;
    }

    public void runNextTask(FinishCallback callback) {
    }

    public void finishTask() {
    }

    public boolean shouldRetry() {
        return false;
    }

    public void handleNotify() {
    }
}
