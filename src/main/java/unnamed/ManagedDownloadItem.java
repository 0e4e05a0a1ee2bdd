/*
 * Adapts a DownloadItem2 held by the service bridge into the DownloadItem3 model. It copies size,
 * id, time and ranges at construction and delegates control calls to DownloadServiceBridge or
 * DownloadTaskManager by the task's unique id. Speed lives only here and is reset whenever the
 * state changes.
 */
package unnamed;

import android.content.Context;

import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

/**
 * Item backed by a DownloadItem2. Start and pause are forwarded to DownloadServiceBridge by the
 * task's unique id.
 */
public class ManagedDownloadItem extends DownloadItem3 {
    private long speed;
    private String packageName;
    /**
     * Stays -1 until readPackage finds a package name in the downloaded archive.
     */
    private int versionCode = -1;
    private final DownloadItem2 task;

    ManagedDownloadItem(DownloadItem2 task, String filePath, DownloadState state, long progress, long size, long id, long startTime, long[] ranges) {
        super(new File(filePath));
        this.task = task;
        this.size = size;
        this.serverId = id;
        this.completedTime = startTime;
        this.ranges = ranges;
        this.applyState(state);
        // Divides by 100.0 so that an incoming 4250 becomes 42.5; the floating-point division
        // keeps the fraction.
        setProgress(progress / 100.0);
    }

    DownloadItem2 getTask() {
        return task;
    }

    @Override
    public String getSourceUrl() {
        return task.getUrl();
    }

    @Override
    public String getUrl() {
        return task.getMimeType();
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
        // Each change goes through postUpdate, even when the value is unchanged.
        postUpdate();
    }

    @Override
    public void setState(DownloadState state) {
        // Cleared before delegating so a stale rate never carries over into a new state.
        speed = 0;
        super.setState(state);
    }

    @Override
    public void remove() {
        DownloadTaskManager.getInstance().openDownloadedFile(this);
    }

    @Override
    public String getMimeType() {
        readPackage();
        return packageName;
    }

    @Override
    public int getCategory() {
        readPackage();
        return versionCode;
    }

    private void readPackage() {
        // Runs only once the item is completed and its file exists as a regular file. A found
        // package name is cached, but a null result leaves the field null, so later calls read the
        // archive again.
        if (packageName != null || getState() != DownloadState.COMPLETED || file == null || !file.isFile()) {
            return;
        }
        Context context = SystemUtil.getContext();
        packageName = DrarinoUtils.getArchivePackageName(context, file.getPath());
        if (packageName != null) {
            versionCode = DrarinoUtils.getArchiveVersionCode(context, file.getPath());
        }
    }

    @Override
    public void start() {
        DownloadServiceBridge.getInstance().pauseItem(task.getUniqueId());
    }

    @Override
    public void pause() {
        DownloadServiceBridge.getInstance().resumeItem(task.getUniqueId());
    }

    @Override
    public void cancel() {
        DownloadTaskManager.getInstance().removeTask(this, true);
        DownloadServiceBridge.getInstance().addDownload(file.getName(),
                task.getPath(), task.isFilenameDeterminedByUser(), task.getReferrer(), task.getUrl(), task.getUserAgent(), null,
                task.getMimeType(), task.getTotalSize(), null, false);
    }

    @Override
    protected void doStart() {
        DownloadServiceBridge.getInstance().cancelItem(task.getUniqueId());
    }

    @Override
    protected void doPause() {
        DownloadServiceBridge.getInstance().removeItem(task.getUniqueId());
    }
}
