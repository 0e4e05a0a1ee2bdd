/*
 * Downloads one plugin file to "<target>.tmp", then asks the callback to verify it and moves it
 * into place. The file goes to the target when the plugin is not loaded, or to "<target>.stash"
 * when it is, to be applied by a later load. A DownloadTask does the transfer and reports through
 * the Listener methods, of which only status and percent are acted on. start must run before the
 * other methods, since it sets task and callback.
 */
package unnamed;

import android.os.Environment;
import android.os.Looper;

import java.io.File;

public class PluginDownloader implements DownloadTask.Listener {
    public interface DownloadCallback {
        public void onProgress(double progress);
        public boolean verifyFile(File file);
        public boolean isLoaded();
        public void onFailed();
        public void onComplete();
    }

    private String pluginDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                     File.separator + "drarino-plugins";
    private DownloadTask task;
    private File tempFile;
    private File targetFile;
    private File stashFile;
    private double progress;
    private DownloadCallback callback;

    /**
     * Uses the same naming as start, so Plugin can find a pending update without a downloader.
     */
    static File stashFileOf(File targetFile) {
        return new File(targetFile.getPath() + ".stash");
    }

    void cancel() {
        if (task != null) {
            task.remove(true);
        }
    }

    /**
     * A null callback makes this do nothing. A leftover temp file is removed first, and the task
     * reports on the calling thread's looper.
     */
    public void start(File targetFile, String url, DownloadCallback callback) {
        if (callback == null) {
            return;
        }
        this.callback = callback;
        tempFile = new File(targetFile.getPath() + ".tmp");
        stashFile = new File(targetFile.getPath() + ".stash");
        if (tempFile.exists()) {
            tempFile.delete();
        }
        this.targetFile = targetFile;
        task = new DownloadTask(new DownloadItem2(url, tempFile.getPath()), this, Looper.myLooper());
        task.start3(0L);
    }

    public boolean isDownloading() {
        return task.isDownloading();
    }

    public double getProgress() {
        return progress;
    }

    @Override
    public void notifyStatusChanged(int itemID, DownloadItem3.DownloadState prevStatus, int errorCode) {
        DownloadItem3.DownloadState newStatus = task.getDownloadStatus();
        if (newStatus == DownloadItem3.DownloadState.COMPLETED) {
            if (callback.verifyFile(tempFile)) {
                // a loaded plugin cannot be replaced in place, so the update waits in the stash file
                File renameTarget;
                if (callback.isLoaded()) {
                    renameTarget = stashFile;
                } else {
                    // A plugin that is not loaded gets the new file directly, so any older stash
                    // is deleted; otherwise the next load would rename it over this newer file.
                    stashFile.delete();
                    renameTarget = targetFile;
                }
                boolean renameResult = tempFile.renameTo(renameTarget);
                if (renameResult) {
                    callback.onComplete();
                } else {
                    tempFile.delete();
                    callback.onFailed();
                }
            } else {
                tempFile.delete();
                callback.onFailed();
            }
        } else if (newStatus == DownloadItem3.DownloadState.FAILED
                || newStatus == DownloadItem3.DownloadState.FILE_BROKEN
                || newStatus == DownloadItem3.DownloadState.PAUSED) {
            callback.onFailed();
        }
    }

    @Override
    public void notifyPercent(int itemID, double percent) {
        // Stored before it is forwarded, so Plugin.setCallback can replay it.
        progress = percent;
        callback.onProgress(percent);
    }

    @Override
    public void notifyChanged() {
    }

    @Override
    public void notifyThreadCount(int count) {
    }

    @Override
    public void notifySpeed(int itemID, long speed) {
    }

    @Override
    public void notifyEvent(EventLogger.Scope scope, boolean flag, String event, String info) {

    }

    @Override
    public void notifyFilePath(int itemID, String path) {
    }

    @Override
    public void notifyRanges(int itemID, long[] ranges) {
    }

    @Override
    public void notifyTotalLength(int itemID, long totalLen) {
    }

    @Override
    public void notifyDownloaded(int itemID, long totalLen) {
    }

    @Override
    public void notifyContentType(String strtype) {
    }

    @Override
    public void notifyEtag(String etag) {

    }

    @Override
    public void notifyLastModified(String lastModified) {
    }
}
