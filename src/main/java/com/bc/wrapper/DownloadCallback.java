package com.bc.wrapper;

import com.bc.loader.AdInfo;

/**
 * Hears how the download and install of an ad's app goes; the ad cache manager is the one.
 */
public interface DownloadCallback {
    void onDownloadStart(AdInfo adInfo, String uuid, String url);

    void onDownloadProgress(AdInfo adInfo, int progress);

    void onDownloadComplete(AdInfo adInfo, String filePath, String url);

    void onDownloadFailed(AdInfo adInfo, String url, Throwable throwable, boolean isAdExisted);

    void onApkExisted(AdInfo adInfo, String uuid);

    void onInstallStart(AdInfo adInfo);

    void onInstallNormalStart(AdInfo adInfo, boolean isSystemInstall);

    void onInstallResult(AdInfo adInfo, boolean success, int errorCode, String message);

    void onInstallComplete(AdInfo adInfo, boolean isNormal);

    void onAppActivated(AdInfo adInfo, boolean isNormal);
}
