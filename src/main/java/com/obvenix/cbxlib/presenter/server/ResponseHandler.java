package com.obvenix.cbxlib.presenter.server;

import android.os.Message;

import com.obvenix.cbxlib.net.client.ResponseCallback;
import com.obvenix.cbxlib.net.model.HttpResponse;

final class ResponseHandler implements ResponseCallback<HttpResponse> {
    public final void handleResponse(HttpResponse response) {
        String result = response.body;

        if (response.code == 200) {
            Message msg = BusServer.handler.obtainMessage(1);
            msg.obj = result;
            BusServer.handler.sendMessage(msg);
        }
    }

    @Override
    public final void onResponse(HttpResponse object) {
        handleResponse(object);
    }
}
