/*
 * Starts one app download at a time and relays its progress to a single shared listener. Each
 * download gets a DownloadObserver registered on the EventDispatcher. The observer filters events
 * by the item's creation order, reports start and completion, and stays registered after
 * completion so it can catch the matching install event. Starting a new download unregisters the
 * previous observer.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

/**
 * 启动下载，并监听下载与安装状态
 */
public class AppDownloader {

    /**
     * 下载过程中的状态回调
     */
    public interface DownloadListener2 {
        void onDownloadStart();

        void onDownloadComplete();

        void onDownloadSuccess();

        /*
            下载结束，应用已经安装
         */
        void onReadyToInstall();
    }

    private static volatile AppDownloader instance;
    public static AppDownloader getInstance() {
        if (instance == null) {
            synchronized (AppDownloader.class) {
                if (instance == null) {
                    instance = new AppDownloader();
                }
            }
        }
        return instance;
    }

    private DownloadObserver observer;
    /**
     * One listener serves all downloads; set it before startDownload to receive the start
     * callback.
     */
    private DownloadListener2 listener;

    private AppDownloader() {
        this.observer = null;
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    /**
     * 启动下载
     */
    public void startDownload(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        // Only the URL is supplied; a null item from the bridge means nothing was queued, and no
        // observer is set up.
        DownloadItem3 item = DownloadServiceBridge.getInstance().addDownload(null, null, false,
                null, downloadUrl, null, null, null, 0L, null, false);
        if (item == null) {
            return;
        }

        // Once the old observer is dropped, events from an earlier download that is still running
        // are no longer reported.
        if(this.observer != null){
            EventDispatcher.unregister(this.observer);
        }

        this.observer = new DownloadObserver(item);
        EventDispatcher.register(this.observer);
    }

    class DownloadObserver {
        private DownloadItem3 task;
        DownloadObserver(DownloadItem3 task) {
            this.task = task;
        }

        @Subscribe
        public void onStateChanged(DownloadStateEvent stateEvent) {
            final DownloadItem3.DownloadState state = stateEvent.state;
            // Events for other downloads are ignored by comparing creation order, not object
            // identity.
            if (stateEvent.item == null || stateEvent.item.getCreationOrder() != this.task.getCreationOrder()) {
                return;
            }
            if (state == DownloadItem3.DownloadState.COMPLETED) {
                if (listener != null) {
                    listener.onDownloadComplete();
                    listener.onDownloadSuccess();
                }
                // getMimeType() serves as the app's package name here and in onPackageInstalled,
                // where it is matched against the installed package.
                String mimeType = stateEvent.item.getMimeType();
                int downloadUri = stateEvent.item.getCategory();
                if (DrarinoUtils.isInstalledWithVersion(SystemUtil.getContext(), mimeType, downloadUri)) {
                    if (listener != null) {
                        listener.onReadyToInstall();
                    }
                } else {
                    // When the check fails the finished item is removed, and the observer stays
                    // registered for a later install event.
                    stateEvent.item.remove();
                }
            }  else if (state == DownloadItem3.DownloadState.FILE_BROKEN) {
                // A broken file ends tracking without any listener callback.
                EventDispatcher.unregister(AppDownloader.this.observer);
                AppDownloader.this.observer = null;
            }
        }

        @Subscribe
        public void onDownloadStarted(DownloadItemFlagEvent event) {
            if (event.item == null || event.item.getCreationOrder() != this.task.getCreationOrder()) {
                return;
            }
            if (listener != null) {
                listener.onDownloadStart();
            }
        }

        @Subscribe
        public void onPackageInstalled(AppInstallEvent installEvent) {
            String packageName = this.task.getMimeType();
            // An install event counts only after the download has completed and only when the
            // package names match exactly.
            if (this.task.getState() != DownloadItem3.DownloadState.COMPLETED || !installEvent.packageName.equals(packageName)) {
                return;
            }

            EventDispatcher.unregister(AppDownloader.this.observer);
            AppDownloader.this.observer = null;
            if (installEvent.type == 1 && listener != null) {
                listener.onReadyToInstall();
            }
            return;
        }
    }
}
