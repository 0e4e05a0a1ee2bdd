/*
 * Singleton that downloads one app from a URL at a time and passes its progress to one
 * DownloadListener2. startDownload adds the download to DownloadService and registers a
 * DownloadTask with EventDispatcher, first unregistering any earlier task. The task matches status
 * and start events by download id, and install events by package name. On completion it notifies
 * the listener, then installs the package unless that version is already installed. A broken file,
 * or an install event for its package, unregisters the task and clears currentTask.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

public class DownloadManager {

    private static volatile DownloadManager instance;

    /**
     * The one task subscribed to events; replaced on each startDownload and cleared on FILE_BROKEN
     * or on an install event for its package.
     */
    private DownloadTask currentTask = null;
    /**
     * Shared by every task and may be null; each callback checks it, so it can be set or replaced
     * at any time.
     */
    private DownloadListener2 listener;

    class DownloadTask {
        private DownloadTaskItem download;

        DownloadTask(DownloadTaskItem downloadItem) {
            download = downloadItem;
        }

        @Subscribe
        public void onStatusChanged(DownloadStatusEvent event) {
            // Events for other downloads are ignored by comparing download ids.
            if (event.download == null || event.download.getId() != download.getId()) {
                return;
            }
            // onComplete and onReadyToInstall fire before the installed-version check, so they
            // fire even when onInstalled follows at once.
            if (event.state == DownloadTaskItem.DownloadState.COMPLETED) {
                if (listener != null) {
                    listener.onComplete();
                    listener.onReadyToInstall();
                }
                String packageName = event.download.getPackageName();
                int versionCode = event.download.getVersionCode();
                if (DrarinoUtils.isPackageInstalled(SystemUtil.getAppContext(), packageName, versionCode)) {
                    if (listener != null) {
                        listener.onInstalled();
                    }
                } else {
                    // Starts installation; the result later comes back as a PackageInstalledEvent,
                    // handled in onPackageInstalled.
                    event.download.install();
                }
            } else if (event.state == DownloadTaskItem.DownloadState.FILE_BROKEN) {
                EventDispatcher.unregister(currentTask);
                currentTask = null;
            }
        }

        @Subscribe
        public void onTaskStarted(DownloadStartedEvent event) {
            if (null == event.download || event.download.getId() != download.getId()) {
                return;
            }
            if (listener != null) {
                listener.onStart();
            }
        }

        @Subscribe
        public void onPackageInstalled(final PackageInstalledEvent event) {
            final String packageName = this.download.getPackageName();
            // Acts only once this download is COMPLETED and the event names the same package.
            if (download.getState() != DownloadTaskItem.DownloadState.COMPLETED
                    || !event.packageName.equals(packageName)) {
                return;
            }
            EventDispatcher.unregister(currentTask);
            currentTask = null;
            // Only result 1 notifies onInstalled; any other result just ends the task.
            if (event.result == 1) {
                if (listener != null) {
                    listener.onInstalled();
                }
            }
        }


    }

    public interface DownloadListener2{
        void onStart();
        void onComplete();
        void onReadyToInstall();
        void onInstalled();
    }
    public static DownloadManager getInstance(){
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager(){

    }
    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    public void startDownload(String url){
        // A null or empty URL does nothing, and the earlier task keeps receiving events.
        if(TextUtils.isEmpty(url)) return;
        DownloadTaskItem download = DownloadService.getInstance().addDownload(
                null, null, false, null, url, null,
                null, null, 0L, null, false);
        // Dropping the previous subscriber first means only the newest download's events reach the
        // listener.
        if (null != currentTask) {
            EventDispatcher.unregister(currentTask);
        }
        currentTask = new DownloadTask(download);
        EventDispatcher.register(currentTask);
    }
}
