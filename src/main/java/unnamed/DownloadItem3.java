package unnamed;

import android.graphics.drawable.Drawable;

import com.opera.android.EventDispatcher;

import java.io.File;

/**
 * One download as the list, the tips and the notifications see it. Callers also name it
 * BaseDownloadItem, DownloadItem and DownloadTaskItem; ManagedDownloadItem is the kind that the
 * download service runs.
 *
 * Every change is posted: a new state as DownloadStateEvent, progress as DownloadProgressEvent and
 * any other field as DownloadTaskEvent.
 *
 * The action names are the ones the callers use: start() stops a running download, pause() resumes
 * a stopped one, remove() opens the finished file, cancel() starts it again from the beginning;
 * startFromManager() and pauseFromManager() drop it from the service, keeping or deleting the file.
 */
public abstract class DownloadItem3 implements Comparable<DownloadItem3> {

    /** The order is sent between the service and the app as an ordinal. */
    public enum DownloadState {
        NOT_START,
        IN_PROGRESS,
        PAUSED,
        FAILED,
        COMPLETED,
        FILE_BROKEN
    }

    private static int sCreated;

    private final int creationOrder;
    protected File file;
    /** Total size in bytes, negative while unknown. */
    protected long size = -1;
    /** Time the download was created. */
    protected long serverId;
    protected long completedTime;
    protected long[] ranges;
    private DownloadState state = DownloadState.NOT_START;
    private double progress;
    private long downloadedBytes;
    private String mimeType;
    private Drawable icon;

    protected DownloadItem3(File file) {
        this.file = file;
        synchronized (DownloadItem3.class) {
            creationOrder = ++sCreated;
        }
    }

    public abstract String getSourceUrl();

    public abstract void start();

    public abstract void pause();

    public abstract void cancel();

    protected abstract void doStart();

    protected abstract void doPause();

    /** Removes the download from the service and keeps the file. */
    public void startFromManager() {
        doStart();
    }

    /** Removes the download from the service and deletes the file. */
    public void pauseFromManager() {
        doPause();
    }

    /** Opens the downloaded file (an APK installs). */
    public abstract void remove();

    public int getCreationOrder() {
        return creationOrder;
    }

    public DownloadState getState() {
        return state;
    }

    /** Sets the state without telling anyone, as when the item is restored. */
    protected void applyState(DownloadState state) {
        this.state = state;
    }

    public void setState(DownloadState state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (state == DownloadState.COMPLETED) {
            completedTime = System.currentTimeMillis();
        }
        EventDispatcher.post(new DownloadStateEvent(this, state));
    }

    public boolean isFinished() {
        return state == DownloadState.COMPLETED || state == DownloadState.FILE_BROKEN;
    }

    /** Fraction done, 0 to 1. */
    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
        EventDispatcher.post(new DownloadProgressEvent(this, progress));
    }

    public void setPercent(Double fraction) {
        setProgress(fraction);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
        postUpdate();
    }

    public String getTitle() {
        return file == null ? null : file.getName();
    }

    public long getSize() {
        return size;
    }

    public void setTotalSize(long size) {
        this.size = size;
        postUpdate();
    }

    /**
     * Bytes downloaded so far: the total scaled by the progress, as the service reports a fraction
     * while the total is known and the bytes only while it is not.
     */
    public long getDisplaySize() {
        return size > 0 ? Math.round(size * progress) : downloadedBytes;
    }

    public void setDownloadedBytes(long bytes) {
        downloadedBytes = bytes;
        postUpdate();
    }

    public long[] getRanges() {
        return ranges;
    }

    public void setRanges(long[] ranges) {
        this.ranges = ranges;
        postUpdate();
    }

    public long getServerId() {
        return serverId;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    /** The MIME type that the server gave. */
    public String getUrl() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
        postUpdate();
    }

    /** Package name of a finished APK download, else null. */
    public abstract String getMimeType();

    /** Version code of a finished APK download, else -1. */
    public abstract int getCategory();

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    protected void postUpdate() {
        EventDispatcher.post(new DownloadTaskEvent(this));
    }

    /** Newest first. */
    @Override
    public int compareTo(DownloadItem3 another) {
        return Long.compare(another.serverId, serverId);
    }
}
