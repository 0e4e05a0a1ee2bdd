/*
 * Plain mutable holder for an app's id, display name, package name and a free-form extra string.
 * Each field starts null and is read and written only through its own getter and setter, with no
 * checks.
 */
package com.bc.player.playinterface.model;

@SuppressWarnings("unused")
public class QueueAppInfo {

    private String appId;
    private String appName;
    private String packageName;
    private String extraInfo;

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
