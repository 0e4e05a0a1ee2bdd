package com.bc.loader;

import com.bc.swplay.PlayInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One ad of the library as its screens and downloader see it: its uuid, the app it offers and
 * how that app's download is going, plus extras the screens set on it.
 */
public class AdInfo {
    private String uuid;
    private int adType;
    private int actionType;
    private String downPkgName;
    private boolean openAppDetailPage;
    private boolean playViewShow;
    private int downloadType;
    private String appDownloadFile;
    private PlayInfo swPlayInfo;
    private final Map<String, Object> extras = new HashMap<>();

    public void generateUUID() {
        uuid = UUID.randomUUID().toString();
    }

    public String getUUID() {
        return uuid;
    }

    public int getAdType() {
        return adType;
    }

    public int getActionType() {
        return actionType;
    }

    public String getDownPkgName() {
        return downPkgName;
    }

    public boolean isOpenAppDetailPage() {
        return openAppDetailPage;
    }

    public boolean isPlayViewShow() {
        return playViewShow;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public String getAppDownloadFile() {
        return appDownloadFile;
    }

    public void setAppDownloadFile(String appDownloadFile) {
        this.appDownloadFile = appDownloadFile;
    }

    /**
     * Where the app can be tried before it is installed; null when it cannot.
     */
    public PlayInfo getSwPlayInfo() {
        return swPlayInfo;
    }

    public void setExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }
}
