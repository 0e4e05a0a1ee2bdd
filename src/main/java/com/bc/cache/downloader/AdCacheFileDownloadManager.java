/*
 * Downloads ad APK files into an ApkFiles directory, reusing or discarding files already on disk,
 * and reports each task's progress to a single callback. requestDownload hashes the URL into a
 * file name and checks the two in-memory maps and the file on disk. It then either installs an
 * existing valid file or starts a FileDownloader task through startDownloadTask. Each task's
 * ApkDownloadListener forwards start, progress, completion and failure to the DownloadCallback and
 * clears the map entries. A connectivity receiver triggers resumeDownloadsOnWifi to restart idle
 * tracked tasks, and handler messages show status text on the main thread.
 */
package com.bc.cache.downloader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bc.activities.details.cache.AdInfoCache;
import com.bc.activities.details.widget.progressButton.ProgressButtonController;
import com.bc.common.util.AdStateUtils;
import com.bc.common.util.Logger;
import com.bc.common.util.MessageNotifier;
import com.bc.loader.AdInfo;
import com.bc.loader.R;
import com.bc.utils.DigestUtils;
import com.bc.wrapper.DownloadCallback;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

public class AdCacheFileDownloadManager implements Handler.Callback {

    private static final String ApkFilesDirName = "ApkFiles";
    private static final String Module = "AdCacheFileDownloadManager";
    /**
     * Read only by startDownloadTask; while false, no new task is created anywhere, including the
     * restarts from requestDownload and resumeDownloadsOnWifi.
     */
    public static boolean enabled = true;
    /**
     * Shared by isExpired and ExpiredApkFilter, which both compare the absolute age difference. A
     * file whose timestamp lies more than this far in the future therefore also counts as expired.
     */
    static final Long expiryMillis = 259200000L; // 3 days
    /**
     * Written and read only by ConnectivityReceiver to throttle broadcasts; 0 means none has been
     * handled yet.
     */
    static long lastNetworkChange = 0;
    /**
     * Created lazily by getInstance.
     */
    private static AdCacheFileDownloadManager instance;
    /**
     * ApkDownloadListener calls this directly on start, progress, completion and failure, so it
     * has to be set before the first download starts.
     */
    DownloadCallback callback;
    Context context;
    /**
     * Bound to the main looper with this object as its callback, so status text from handleMessage
     * is shown on the main thread even when listener events arrive elsewhere.
     */
    Handler handler;
    /**
     * Lets cancelDownload find a task by ad UUID; startDownloadTask adds no entry for ads whose
     * action type is 1.
     */
    private HashMap<String, String> uuidToFileName;
    /**
     * Holds one task per file name. requestDownload uses it to spot a running or earlier download
     * of the same file, and resumeDownloadsOnWifi restarts the entries that are not running.
     */
    private HashMap<String, BaseDownloadTask> fileNameToTask;
    private PackageManager packageManager;
    /**
     * Mixed into every hash in buildFileName, so changing it yields new names and files saved
     * under the old prefix are no longer matched.
     */
    private String namePrefix = "";
    private MessageNotifier statusNotifier;

    /**
     * Registers the connectivity receiver immediately, so creating the singleton also subscribes
     * to network change broadcasts.
     */
    private AdCacheFileDownloadManager(Context context) {
        this.context = context;
        packageManager = this.context.getPackageManager();
        uuidToFileName = new HashMap<>();
        fileNameToTask = new HashMap<>();
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.statusNotifier = MessageNotifier.getInstance(this.context);
        this.registerNetworkReceiver();
    }

    /**
     * Only the context from the first call is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static AdCacheFileDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdCacheFileDownloadManager(context);
        }
        return instance;
    }

    /**
     * A name is the hash tail from index 25 plus ".apk". Only ad type 4 with a non-empty UUID
     * mixes the UUID in, so ads of other types that share a URL map to one file. An empty URL
     * yields an empty name.
     */
    private String buildFileName(String uuid, int adType, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else if (TextUtils.isEmpty(uuid) || adType != 4) {
            return DigestUtils.hash(this.namePrefix + url).substring(25) + ".apk";
        } else {
            return DigestUtils.hash(this.namePrefix + uuid + url).substring(25) + ".apk";
        }
    }

    /**
     * Broadcasts a media-scanner request for the finished file; a failure is only logged.
     */
    private void scanFile(Context context, String path) {
        try {
            Intent i = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            i.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(i);
        } catch (Exception e) {
            Logger.error(Module, "sysToScan Exception : " + e);
        }
    }

    // Bridges for the download listener, which cannot reach the private methods.
    static void accessScanFile(AdCacheFileDownloadManager manager, Context context, String path) {
        manager.scanFile(context, path);
    }

    static void accessRemoveFromMaps(AdCacheFileDownloadManager manager, String ref, String fileName) {
        manager.removeFromMaps(ref, fileName);
    }

    /**
     * Deletes every entry in the directory whose last-modified time is outside the expiry window,
     * whatever its extension. Failed deletions are only logged.
     */
    private void clearExpiredFiles(File downloadApkDir) {
        long now = System.currentTimeMillis();
        if (downloadApkDir != null && downloadApkDir.exists()) {
            // The filter captures a single timestamp, so all files are judged against the same
            // instant.
            File[] files = downloadApkDir.listFiles(new ExpiredApkFilter(this, now));
            if (files != null && files.length > 0) {
                for (File file : files) {
                    boolean successful = file.delete();
                    if (successful) {
                        Logger.debug(Module, "clear old apk file success, file:" + file.getAbsolutePath());
                    } else {
                        Logger.debug(Module, "clear old apk file failed, file:" + file.getAbsolutePath());
                    }
                }
            } else {
                Logger.debug(Module, "no need delete files.");
            }
        }
    }

    /**
     * Either key may be empty and is then skipped. Removing the task entry does not stop the task
     * itself.
     */
    private void removeFromMaps(String ref, String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            fileNameToTask.remove(fileName);
            Logger.debug(Module, "removeFromMap. fileName:" + fileName);
        }
        if (!TextUtils.isEmpty(ref)) {
            uuidToFileName.remove(ref);
            Logger.debug(Module, "removeFromMap. reference:" + ref);
        }
    }

    /**
     * Builds a FileDownloader task with 3 automatic retries and at most 100 progress callbacks
     * spaced at least 500 ms apart. The task writes to path/fileName and is registered in the maps
     * right after it starts.
     */
    private void startDownloadTask(final String url, String path, final String fileName,
                                   final AdInfo info) {
        if (!enabled) {
            Logger.error(Module, "startDownloadTask FILE_DOWNLOAD_DB_SWITCH is false");
            return;
        }

        // The start text is shown only when the ad does not open a detail page, or when it shows a
        // play view and its download type is ACTION_PENDING; the same test gates the running-task
        // branch of requestDownload.
        if (!info.isOpenAppDetailPage() || (info.isPlayViewShow() && info.getDownloadType() == ProgressButtonController.ACTION_PENDING)) {
            handler.sendEmptyMessage(16);
        }
        final String fullPath = path + File.separator + fileName;
        Logger.debug(Module, "putTaskIntoDownload. uuid:" + info.getUUID()
                + " path:" + fullPath + " url:" + url);
        BaseDownloadTask task = FileDownloader.getImpl().create(url)
                .setAutoRetryTimes(3)
                .setCallbackProgressTimes(100)
                .setCallbackProgressMinInterval(500)
                .setPath(fullPath).setListener(createDownloadListener(fileName, info));
        // The AdInfo tag lets resumeDownloadsOnWifi rebuild the whole request from the task alone.
        task.setTag(info);
        task.start();
        // Action-type 1 ads are tracked only by file name, so cancelDownload cannot reach them.
        if (info.getActionType() != 1) {
            uuidToFileName.put(info.getUUID(), fileName);
        }
        // Replaces any earlier task under the same file name in the map; that earlier task is not
        // paused here.
        fileNameToTask.put(fileName, task);
    }

    private FileDownloadSampleListener createDownloadListener(String fileName, AdInfo info) {
        return new ApkDownloadListener(this, info, fileName);
    }

    /**
     * Checks the file's age and, as a side effect, deletes an expired file. For example, a file
     * modified 4 days ago gives 345600000 > 259200000, so it is deleted and true is returned; a
     * 2-day-old file is kept and false is returned.
     */
    private boolean isExpired(File apkFile) {
        long now = System.currentTimeMillis();
        long lastModified = apkFile.lastModified();
        boolean needDelete = Math.abs(now - lastModified) > expiryMillis;
        if (needDelete) {
            boolean delete = apkFile.delete();
            Logger.debug(Module, apkFile.getAbsolutePath() + " apk file expire delete " + delete);
        }
        return needDelete;
    }

    /**
     * Picks Downloads/ApkFiles on external storage when write permission is granted, else the
     * app's external files dir on API 19 and up, else the cache dir. If getExternalFilesDir
     * returns null, the empty path is returned because downloadPath is set only in the permission
     * branch.
     */
    private String getDownloadDir() {
        File downloadApkDir = null;
        String downloadPath = "";
        if (hasStoragePermission()) {
            downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + Environment.DIRECTORY_DOWNLOADS;
            downloadApkDir = new File(downloadPath, ApkFilesDirName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            downloadApkDir = context.getExternalFilesDir(ApkFilesDirName);
        } else {
            downloadApkDir = new File(context.getCacheDir(), ApkFilesDirName);
        }

        if (downloadApkDir == null) {
            return downloadPath;
        }

        // A freshly created directory is not swept; an existing one is swept for expired files on
        // every call, so each lookup may delete files.
        if (!downloadApkDir.exists()) {
            boolean isSuccess = downloadApkDir.mkdirs();
            Logger.debug(Module, "[requestDownload] init apk file download directory " + isSuccess
                    + ", downloadApkDir:" + downloadApkDir.getAbsolutePath());
        } else {
            clearExpiredFiles(downloadApkDir);
        }
        return downloadApkDir.getAbsolutePath();
    }

    /**
     * Both permission checks return PackageManager.PERMISSION_DENIED (-1) when the permission is
     * missing; this method then returns false, otherwise true.
     */
    private boolean hasStoragePermission() {
        boolean hasPermission = true;
        int uid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) :
                packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName());
        if (uid == -1) {
            Logger.error(Module, "has no sdcard write permission");
            return (!hasPermission);
        }
        return hasPermission;
    }

    /**
     * Registered on the application context with priority 1000, so the receiver is tied to the
     * application rather than to the context passed in.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.setPriority(1000);
        context.getApplicationContext().registerReceiver(new ConnectivityReceiver(this), filter);
    }

    /**
     * A null info gives an empty name, just as an empty URL does.
     */
    public String buildFileName(AdInfo info, String url) {
        if (info != null) {
            return buildFileName(info.getUUID(), info.getAdType(), url);
        }
        return "";
    }

    /**
     * Acts only when AdStateUtils reports network type 1, logged here as wifi. Every tracked task
     * that is not running and carries an AdInfo tag is restarted, with the directory and file name
     * recomputed from that tag.
     */
    public void resumeDownloadsOnWifi() {
        if (1 == AdStateUtils.getNetworkType(context)) {
            synchronized (this) {
                Logger.debug(Module, "continueDownload :NETWORK is wifi");
                for (Map.Entry<String, BaseDownloadTask> entry : fileNameToTask.entrySet()) {
                    BaseDownloadTask task = entry.getValue();
                    if (task != null && !task.isRunning()
                            && task.getTag() != null && task.getTag() instanceof AdInfo) {
                        AdInfo info = (AdInfo) task.getTag();
                        final String url = task.getUrl();
                        String path = getDownloadDir();
                        final String fileName = buildFileName(info, url);
                        startDownloadTask(url, path, fileName, info);
                        Logger.debug(Module, "continueDownload filename:" + fileName);
                    }
                }
            }
        }
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    /**
     * A null info is not allowed: it is dereferenced even on the empty-URL path. A valid request
     * is cached in AdInfoCache before any directory or file work.
     */
    public void requestDownload(String url, AdInfo info) {
        if (TextUtils.isEmpty(url)) {
            Logger.error(Module, "[requestDownload] request download url is null");
            AdInfoCache.getInstance().putError(info.getUUID(), new Exception("request download url is null"));
            return;
        }
        AdInfoCache.getInstance().put(info);
        // generate download file path
        final String path = getDownloadDir();
        final String fileName = buildFileName(info, url);
        File downloadApk = new File(path, fileName);
        Logger.debug(Module, "[requestDownload] uuid:" + info.getUUID() + " fileName:" + fileName
            + " url:" + url);

        // For an untracked file the order is: missing, download; invalid for the ad's package,
        // delete and re-download; expired (already deleted by isExpired), re-download; otherwise
        // install the existing file directly.
        if (!fileNameToTask.containsKey(fileName)) {
            Logger.debug(Module, "[requestDownload] download list not contains this ad. uuid:" + info.getUUID()
                + " fileName:" + fileName);
            if (!downloadApk.exists()) {
                Logger.debug(Module, "[requestDownload] apk file not exists, need download. uuid:"
                        + info.getUUID() + " fileName:" + fileName);
                startDownloadTask(url, path, fileName, info);
            } else if (!ApkInstaller.isValidApk(context, downloadApk, info.getDownPkgName())) {
                boolean deleted = downloadApk.delete();
                if (deleted) {
                    Logger.debug(Module, "[requestDownload] apk file is invalid, delete apk file success. uuid:"
                        + info.getUUID() + " fileName:" + fileName);
                } else {
                    Logger.debug(Module, "[requestDownload] apk file is invalid, delete apk file failed. uuid:"
                        + info.getUUID() + " fileName:" + fileName);
                }
                Logger.debug(Module, "[requestDownload] apk file is invalid, need re-download. uuid:"
                        + info.getUUID() + " fileName:" + fileName);
                startDownloadTask(url, path, fileName, info);
            } else if (isExpired(downloadApk)) {
                Logger.debug(Module, "[requestDownload] need re-download. uuid:"
                        + info.getUUID() + " fileName:" + fileName);
                startDownloadTask(url, path, fileName, info);
            } else {
                Logger.debug(Module, "[requestDownload] apk file exists, install apk direct. uuid:"
                        + info.getUUID() + " fileName:" + fileName);
                ApkInstaller.getInstance().install(info, downloadApk, true);
            }
        } else {
            // For a tracked file that is running, the ad's display test decides the outcome. If
            // the test holds, only the "downloading" text is shown and the current task is kept.
            // Otherwise the task is dropped from the maps, paused and replaced by a fresh one. A
            // tracked task that is not running is simply restarted.
            BaseDownloadTask task = fileNameToTask.get(fileName);
            if (task != null && task.isRunning()) {
                Logger.debug(Module, "[requestDownload] status has running or pending");
                if (!info.isOpenAppDetailPage() || (info.isPlayViewShow() && info.getDownloadType() == ProgressButtonController.ACTION_PENDING)) {
                    handler.sendEmptyMessage(17);
                    return;
                } else {
                    removeFromMaps(info.getUUID(), fileName);
                    task.pause();
                }
            } else {
                Logger.debug(Module, "[requestDownload] restart download task");
            }
            startDownloadTask(url, path, fileName, info);
        }
    }

    /**
     * Runs the checks in order: existence, package validity, then expiry. Because isExpired
     * deletes a stale file, this query can remove a file from disk. An empty name returns false.
     */
    public boolean isApkReady(String url, String downPkgName, String uuid, int adType) {
        // generate download file path
        final String path = getDownloadDir();
        final String fileName = buildFileName(uuid, adType, url);
        if (!TextUtils.isEmpty(fileName)) {
            File needDownloadApk = new File(path, fileName);
            return needDownloadApk.exists() && ApkInstaller.isValidApk(context, needDownloadApk, downPkgName)
                    && !isExpired(needDownloadApk);
        }
        return false;
    }

    /**
     * Works only for UUIDs recorded in uuidToFileName. Map entries are cleared before pausing. The
     * result is true for a task that is not running, and otherwise whatever pause() reports.
     */
    public boolean cancelDownload(String reference) {
        boolean isCancel = false;
        if (uuidToFileName.containsKey(reference)) {
            String fileName = uuidToFileName.get(reference);
            BaseDownloadTask task = fileNameToTask.get(fileName);
            if (task != null) {
                removeFromMaps(reference, fileName);
                isCancel = true;
                if (task.isRunning()) {
                    isCancel = task.pause();
                }
            }
        }
        return isCancel;
    }

    /**
     * Only codes 16 and 17 show text. Codes 19 and 20, sent by the download listener, reach the
     * default branch and show nothing. The message always counts as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 16:
                statusNotifier.show(context.getString(R.string.bcad_download_status_start));
                break;
            case 17:
                statusNotifier.show(context.getString(R.string.bcad_download_status_downloading));
                break;
            default:
                break;
        }

        return true;
    }

    public void setDownloadCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Applies the same age rule as isExpired without deleting anything, and rejects empty names;
     * the deletion is done by clearExpiredFiles.
     */
    static class ExpiredApkFilter implements FilenameFilter {
        final AdCacheFileDownloadManager owner;
        final long timestamp;

        ExpiredApkFilter(AdCacheFileDownloadManager adCacheFileDownloadManager, long timestamp) {
            super();
            this.owner = adCacheFileDownloadManager;
            this.timestamp = timestamp;
        }

        @Override
        public boolean accept(File dir, String name) {
            if (TextUtils.isEmpty(name)) {
                return false;
            }

            long lastModified = new File(dir, name).lastModified();
            return Math.abs(this.timestamp - lastModified) > AdCacheFileDownloadManager.expiryMillis;
        }
    }

    /**
     * Each task gets its own listener, which keeps that task's ad and file name so its events can
     * be forwarded and the right map entries cleared.
     */
    static class ApkDownloadListener extends FileDownloadSampleListener {

        final AdInfo info;
        final String fileName;
        final AdCacheFileDownloadManager owner;

        ApkDownloadListener(AdCacheFileDownloadManager adCacheFileDownloadManager, AdInfo info, String fileName) {
            super();
            this.owner = adCacheFileDownloadManager;
            this.info = info;
            this.fileName = fileName;
        }

        /**
         * Saves the path on the ad, notifies the callback and requests a media scan. Map entries
         * are then cleared, so a later request for the same file goes through the on-disk checks
         * in requestDownload.
         */
        protected void completed(BaseDownloadTask task) {
            this.owner.handler.sendEmptyMessage(20);
            Logger.debug("AdCacheFileDownloadManager", "download completed. uuid:" + this.info.getUUID());
            if (task != null) {
                this.info.setAppDownloadFile(task.getPath());
                this.owner.callback.onDownloadComplete(this.info, task.getPath(), task.getUrl());
                AdCacheFileDownloadManager.accessScanFile(this.owner, this.owner.context, task.getPath());
            }
            AdCacheFileDownloadManager.accessRemoveFromMaps(this.owner, this.info.getUUID(), this.fileName);
        }

        /**
         * The failure is always reported with the connectivity flag. Map entries are removed only
         * while connected; an offline failure keeps its task in fileNameToTask so
         * resumeDownloadsOnWifi can restart it later.
         */
        protected void error(BaseDownloadTask task, Throwable th) {
            boolean isNetworkConnected = AdStateUtils.isNetworkConnected(this.owner.context);
            this.owner.callback.onDownloadFailed(this.info, task.getUrl(), th, isNetworkConnected);
            if (isNetworkConnected) {
                this.owner.handler.sendEmptyMessage(19);
                Logger.debug("AdCacheFileDownloadManager", "download error. uuid:" + this.info.getUUID() + " errorMsg: " + th);
                AdCacheFileDownloadManager.accessRemoveFromMaps(this.owner, this.info.getUUID(), this.fileName);
            }
        }

        protected void progress(BaseDownloadTask task, int soFarBytes, int totalByteCount) {
            Logger.debug("AdCacheFileDownloadManager", "progress started. uuid:" + this.info.getUUID() + ", soFarBytes = " + soFarBytes + ", totalBytes = " + totalByteCount);
            // An unknown or zero total is skipped, which also avoids dividing by zero. For
            // example, 512 of 2048 bytes gives 25.0, reported as 25.
            if (totalByteCount <= 0) {
                return;
            }
            float totalBytes = 1.0f * ((float) totalByteCount);
            float percent = 100.0f * (((float) soFarBytes) / totalBytes);
            this.owner.callback.onDownloadProgress(this.info, (int) percent);
        }

        protected void started(BaseDownloadTask task) {
            // Passes the bare file name, not the full path that completed reports.
            this.owner.callback.onDownloadStart(this.info, this.fileName, task.getUrl());
            Logger.debug("AdCacheFileDownloadManager", "download started. uuid:" + this.info.getUUID());
        }

        protected void warn(BaseDownloadTask task) {
            super.warn(task);
        }
    }
}
