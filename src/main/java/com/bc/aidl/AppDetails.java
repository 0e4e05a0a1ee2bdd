/*
 * Carries an advertised app's metadata across processes as a Parcelable: package, name, size,
 * URLs, description, screenshot list, checksum, auto-download settings and ad identifiers. Setters
 * fill it on one side, writeToParcel flattens it, and AppDetailsCreator rebuilds it through the
 * Parcel constructor on the other side. A Parcel has no field names, so the constructor must read
 * fields in exactly the order writeToParcel writes them. Inserting or reordering a field on only
 * one side shifts every later value.
 */
package com.bc.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppDetails implements Parcelable {

    private String packageName;
    private String appName;
    private long downloadTimes;
    private String corpName;
    private String singleWord;
    private long pkgSize;
    private String iconUrl;
    private String downloadUrl;
    private String introduction;
    /**
     * Both lists start empty, so getters return a list rather than null until a setter passes
     * another one.
     */
    private ArrayList<String> screenshotList = new ArrayList<>();
    private ArrayList<String> thumbnailList = new ArrayList<>();
    private String fileMd5;
    private boolean isAutoDownload;
    private int versionCode;
    private String uuid;
    private String adPosId;
    private long autoDownloadDelayTime;
    private boolean is4gDownload;
    private boolean isShowPkgSize;
    private int adType;

    public AppDetails() {}

    /**
     * Reads fields in the same sequence writeToParcel writes them. adType sits between
     * autoDownloadDelayTime and is4gDownload to match that sequence, not the declaration order.
     */
    protected AppDetails(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
        downloadTimes = in.readLong();
        corpName = in.readString();
        singleWord = in.readString();
        pkgSize = in.readLong();
        iconUrl = in.readString();
        downloadUrl = in.readString();
        introduction = in.readString();
        // readStringList fills the existing screenshotList, which the field initializer has
        // already created before the constructor body runs.
        in.readStringList(screenshotList);
        fileMd5 = in.readString();
        // Booleans travel as text: Boolean.valueOf gives true only for "true" in any letter case,
        // so a null string reads as false.
        isAutoDownload = Boolean.valueOf(in.readString());
        versionCode = in.readInt();
        uuid = in.readString();
        adPosId = in.readString();
        autoDownloadDelayTime = in.readLong();
        adType = in.readInt();
        is4gDownload = Boolean.valueOf(in.readString());
        isShowPkgSize = Boolean.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeLong(downloadTimes);
        dest.writeString(corpName);
        dest.writeString(singleWord);
        dest.writeLong(pkgSize);
        dest.writeString(iconUrl);
        dest.writeString(downloadUrl);
        dest.writeString(introduction);
        dest.writeStringList(screenshotList);
        dest.writeString(fileMd5);
        // String.valueOf turns the boolean into "true" or "false", the form the constructor parses
        // back.
        dest.writeString(String.valueOf(isAutoDownload));
        dest.writeInt(versionCode);
        dest.writeString(uuid);
        dest.writeString(adPosId);
        dest.writeLong(autoDownloadDelayTime);
        dest.writeInt(adType);
        dest.writeString(String.valueOf(is4gDownload));
        dest.writeString(String.valueOf(isShowPkgSize));
    }

    /**
     * 0 declares that no file descriptors are among the contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by name to unparcel AppDetails; the work is
     * delegated to AppDetailsCreator.
     */
    public static final Creator<AppDetails> CREATOR = new AppDetailsCreator();

    public String getAdPosId() {
        return adPosId;
    }

    public int getAdType() {
        return adType;
    }

    public String getAppName() {
        return appName;
    }

    public long getAutoDownloadDelayTime() {
        return autoDownloadDelayTime;
    }

    public String getCorpName() {
        return corpName;
    }

    public long getDownloadTimes() {
        return downloadTimes;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPkgSize() {
        return pkgSize;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are seen by this object.
     */
    public ArrayList<String> getScreenshotList() {
        return screenshotList;
    }

    public String getSingleWord() {
        return singleWord;
    }

    public ArrayList<String> getThumbnailList() {
        return thumbnailList;
    }

    public String getUuid() {
        return uuid;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean is4gDownload() {
        return is4gDownload;
    }

    public boolean isAutoDownload() {
        return isAutoDownload;
    }

    public boolean isShowPkgSize() {
        return isShowPkgSize;
    }

    public void set4gDownload(boolean is4gDownload) {
        this.is4gDownload = is4gDownload;
    }

    public void setAdPosId(String adPosId) {
        this.adPosId = adPosId;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAutoDownload(boolean autoDownload) {
        isAutoDownload = autoDownload;
    }

    public void setAutoDownloadDelayTime(long autoDownloadDelayTime) {
        this.autoDownloadDelayTime = autoDownloadDelayTime;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    public void setDownloadTimes(long downloadTimes) {
        this.downloadTimes = downloadTimes;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPkgSize(long pkgSize) {
        this.pkgSize = pkgSize;
    }

    /**
     * Stores the given reference without copying.
     */
    public void setScreenshotList(ArrayList<String> screenshotList) {
        this.screenshotList = screenshotList;
    }

    public void setShowPkgSize(boolean showPkgSize) {
        isShowPkgSize = showPkgSize;
    }

    public void setSingleWord(String singleWord) {
        this.singleWord = singleWord;
    }

    public void setThumbnailList(ArrayList<String> thumbnailList) {
        this.thumbnailList = thumbnailList;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
