package com.obvenix.cbxlib.presenter.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obvenix.cbxlib.common.AdConstants;
import com.obvenix.cbxlib.net.client.HttpClient;
import com.obvenix.cbxlib.net.model.HttpRequest;
import com.obvenix.cbxlib.util.ServiceUtils;
import com.obvenix.cbxlib.util.StringUtils;

public class DownloadServer extends Service {
    private String url;
    private String dir;
    private String fileName;
    private String title;
    boolean silent;

    private void startDownload() {
        if (!ServiceUtils.isDownloadRunning(this)) {
            DownloadResponseHandler callback = new DownloadResponseHandler(this);
            HttpRequest request = new HttpRequest(callback);
            request.setDir(dir).setFileName(fileName).setTitle(title).setDownload(true);
            HttpClient.getInstance().enqueue(request);
        }
    }

    final void finishService() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra(AdConstants.EXTRA_URL)) {
                url = intent.getStringExtra(AdConstants.EXTRA_URL);

                if (!StringUtils.isEmpty(url)) {
                    int index = url.lastIndexOf("/");
                    dir = url.substring(0, index + 1);
                    fileName = url.substring(index + 1);
                }
            }

            if (intent.hasExtra(AdConstants.EXTRA_TITLE)) {
                title = intent.getStringExtra(AdConstants.EXTRA_TITLE);
            }

            if (AdConstants.ACTION_DOWNLOAD.equals(intent.getAction())) {
                startDownload();
            }

            if (AdConstants.ACTION_SILENT_DOWNLOAD.equals(intent.getAction())) {
                silent = true;
                startDownload();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
