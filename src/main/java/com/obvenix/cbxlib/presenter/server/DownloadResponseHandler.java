package com.obvenix.cbxlib.presenter.server;

import android.content.Intent;

import com.obvenix.cbxlib.common.AdConstants;
import com.obvenix.cbxlib.net.client.ResponseCallback;
import com.obvenix.cbxlib.net.model.HttpResponse;
import com.obvenix.cbxlib.util.StringUtils;

class DownloadResponseHandler implements ResponseCallback<HttpResponse> {
    final DownloadServer server;

    DownloadResponseHandler(DownloadServer downloadService) {
        server = downloadService;
    }

    public void handleResult(HttpResponse result) {
        String response = result.body;

        if (!StringUtils.isEmpty(response)) {
            if (response.equals(AdConstants.RESULT_SUCCESS)) {
                if (server.silent) {
                    Intent intent = new Intent(AdConstants.ACTION_SILENT_DOWNLOAD_FINISHED);
                    server.sendBroadcast(intent);

                } else {
                    Intent intent = new Intent(AdConstants.ACTION_DOWNLOAD_FINISHED);
                    server.sendBroadcast(intent);
                }
            }

            server.finishService();
        }
    }

    @Override
    public void onResponse(HttpResponse object) {
        handleResult(object);
    }
}
