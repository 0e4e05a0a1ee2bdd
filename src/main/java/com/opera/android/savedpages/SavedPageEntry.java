/*
 * Holds the fields that saved pages and folders share, one per column of a saved-pages row; uuid,
 * folder flag and file size are fixed at construction, while parent, title and filename have
 * setters.
 */
package com.opera.android.savedpages;

import java.util.Locale;
import java.util.UUID;

abstract class SavedPageEntry {
    private int mID;
    private String mTitle;
    private long mTimeStamp;
    private final String mUUID;
    private int mParent;
    private final boolean mIsFolder;
    private String mFileName;
    private final long mFileSize;

    SavedPageEntry(int id, String uuid, int parent, String title, boolean isFolder, long timestamp, String filename, long fileSize) {
        mID = id;
        mTitle = title;
        mTimeStamp = timestamp;
        mUUID = uuid;
        mParent = parent;
        mIsFolder = isFolder;
        mFileName = filename;
        mFileSize = fileSize;
    }

    String getUUID() {
        return mUUID;
    }

    /**
     * Upper-casing with Locale.US gives the same text whatever the device's default locale is.
     */
    public static String createUUID() {
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    boolean isFolder() {
        return mIsFolder;
    }

    int getParent() {
        return mParent;
    }

    void setParent(int parent) {
        mParent = parent;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Always returns 0.
     */
    int setTitle(String newTitle) {
        mTitle = newTitle;
        return 0;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public int getID() {
        return mID;
    }

    public long getFileSize() { return mFileSize; }

    public String getFileName() { return mFileName; }

    public void setFileName(String filename) { mFileName = filename; }
}
