/*
 * Abstract base for one download entry. It holds the file, status, progress and sizes, and posts
 * changes through EventDispatcher. Each instance takes a serial id from a static counter when
 * constructed. Subclasses supply cancel, pause, the category and the start/stop hooks, which the
 * package calls through fireStarted and fireStopped. Status changes go through setStatus, which
 * runs the overridable applyStatus and posts an event only on a real change. On completion,
 * applyStatus records the package name and version code for known file types and stamps the
 * completion time once.
 */
package com.opera.android.downloads;

import android.content.Context;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.FileTypeChecker;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

public abstract class Download implements Comparable {
    protected long serialId;
    protected File file;
    /**
     * Starts as COMPLETED, so calling setStatus(COMPLETED) on a fresh instance neither runs
     * applyStatus nor posts an event.
     */
    protected Status status = Status.COMPLETED;
    /**
     * Shared by all instances and bumped in the no-argument constructor, so ids follow
     * construction order starting at 0.
     */
    private static long idCounter;
    protected String title;
    protected long size;
    protected double progress;
    protected String url;
    /**
     * -1 until setErrorCode is called.
     */
    protected int errorCode = -1;
    protected long byteCount;
    protected long estimatedSize;
    protected long completeTime;
    private String mimeType;
    /**
     * -1 until applyStatus examines a completed file of a known type.
     */
    private int fileKind = -1;

    public Download() {
        this.serialId = idCounter++;
    }

    public Download(File file) {
        this();
        if(file == null) {
            throw new IllegalArgumentException("File should not be null.");
        } else {
            this.file = file;
        }
    }

    public int compareDownloads(Download other) {
        // When both byteCounts are 0, downloads are ordered by file, so both files must be
        // non-null. Otherwise other and this are passed to compareLong in swapped order, which
        // reverses the order compareLong gives for byteCount.
        return byteCount == 0 && other.byteCount == 0?this.getFile().compareTo(other.getFile()):MathUtils.compareLong(other.byteCount, this.byteCount);
    }

    public void setProgress(double progress) {
        this.progress = progress;
        // An event is posted on every call, even when the value has not changed.
        EventDispatcher.post(new DownloadProgressEvent(this, progress));
    }

    public void start(Context context) {
        DownloadManager.getInstance().openDownload(this, context);
    }

    public void setStatus(Status status) {
        if(this.status != status) {
            this.applyStatus(status);
            EventDispatcher.post(new DownloadStatusEvent(this, status));
        }
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public abstract String getCategory();

    public void setSize(long size) {
        this.size = size;
    }

    protected void applyStatus(Status status) {
        this.status = status;
        // Metadata is read only for a COMPLETED status with a file set, and only when
        // FileTypeChecker knows the path's type.
        if(status == Status.COMPLETED && this.file != null) {
            String filePath = this.file.getPath();
            if(filePath != null && FileTypeChecker.isKnownFileType(filePath)) {
                this.mimeType = DrarinoUtils.getArchivePackageName(SystemUtil.getContext(), filePath);
                this.fileKind = DrarinoUtils.getArchiveVersionCode(SystemUtil.getContext(), filePath);
            }

            // The zero check keeps the first completion time if the status later leaves COMPLETED
            // and returns to it.
            if(this.completeTime == 0L) {
                this.completeTime = System.currentTimeMillis();
            }
        }

    }

    public abstract void cancel();

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setEstimatedSize(long estimatedSize) {
        // An estimate is accepted, and the view refreshed, only while the real size is unknown (0
        // or negative). Once size is positive, estimates are ignored.
        if(this.size <= 0L) {
            this.estimatedSize = estimatedSize;
            this.notifyViewUpdate();
        }

    }

    @Override
    public int compareTo(Object another) {
        return this.compareDownloads((Download)another);
    }

    public abstract void pause();

    protected abstract void onStarted();

    @Override
    public boolean equals(Object o) {
        boolean result;
        if(o == this) {
            result = true;
        } else if(o instanceof Download) {
            // Equality follows compareDownloads. Two downloads with the same non-zero byteCount
            // are equal even if their files differ.
            result = this.compareDownloads((Download)o) == 0;
        } else {
            result = false;
        }

        return result;
    }

    protected abstract void onStopped();

    public String getUrl() {
        return this.url;
    }

    @Override
    public int hashCode() {
        // Matches equals. A non-zero byteCount is hashed by folding its high 32 bits into its low
        // 32 bits. A zero byteCount hashes the file, which must then be non-null.
        return this.byteCount != 0L?(int)(this.byteCount ^ this.byteCount >>> 32):this.getFile().hashCode();
    }

    public String getName() {
        // Falls back from the title to the file name, and gives null when neither is set.
        return this.title != null?this.title:(this.file != null?this.file.getName():null);
    }

    public File getFile() {
        return this.file;
    }

    public long getId() {
        return this.serialId;
    }

    public Status getStatus() {
        return this.status;
    }

    public double getProgress() {
        return this.progress;
    }

    public long getSize() {
        return this.size;
    }

    public long getTotalSize() {
        // With a known size, this gives size times progress, truncated. For example, size 1000 and
        // progress 0.25 give 250. With no size, it returns estimatedSize.
        return this.size > 0L?(long)((double) this.size * this.progress):this.estimatedSize;
    }

    protected void notifyViewUpdate() {
        EventDispatcher.post(new DownloadViewUpdateEvent(this));
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Final and package-private, so only this package triggers the subclass hooks and subclasses
     * cannot change how they are dispatched.
     */
    final void fireStarted() {
        this.onStarted();
    }

    final void fireStopped() {
        this.onStopped();
    }

    public long getByteCount() {
        return this.byteCount;
    }

    public long getCompleteTime() {
        return this.completeTime;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public int getFileKind() {
        return this.fileKind;
    }


    public enum Status {
        NOT_START,
        IN_PROGRESS,
        PAUSED,
        FAILED,
        FILE_BROKEN,
        COMPLETED
    }
}
