/*
 * Wraps the SDK DownloadStatusController so that CsjFeedAd can hand it out under a Csj type; both
 * calls go straight to the wrapped controller.
 */
package com.proxy.advert.csjads.information;

import com.bytedance.sdk.openadsdk.DownloadStatusController;

public class CsjDownloadStatusController implements DownloadStatusController{

    private DownloadStatusController downloadStatusController;

    public CsjDownloadStatusController(DownloadStatusController downloadStatusController){
        this.downloadStatusController = downloadStatusController;
    }

    @Override
    public void cancelDownload(){
        downloadStatusController.cancelDownload();
    }

    @Override
    public void changeDownloadStatus(){
        downloadStatusController.changeDownloadStatus();
    }
}
