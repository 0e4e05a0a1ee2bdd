package com.obvadex.b;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.obvadex.R;
import com.obvadex.b.main.DownLoadInterface;
import com.obvadex.morethreads.db.FileInfoTable;
import com.obvadex.morethreads.db.WaitingQueueTable;
import com.obvadex.morethreads.services.DownloadTask;
import com.obvadex.morethreads.tool.ThreadExecutor;
import com.obvadex.morethreads.tool.Utils;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentService extends Service implements DownloadTask.IDownCall {

    private static final String TAG = "DownloadService";
    private static final int MSG_INIT = 0x0;
    private static final int MAX_DOWN_NUM = 2;
    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_FINISHED = "ACTION_FINISHED";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    private NotificationManager nm;
    public static ContentService instance;
    private final int MAX_REPEAT_COUNT = 5;
    /**
     * 执行下载的任务集合
     */
    public Map<String, DownloadTask> taskList = new HashMap<>();
    private NumberFormat numberFormat;

    DownloadTask task;
    NotificationUtils notificationUtils;
    int downloadId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ObvaDexLogUtil.d(">>>>>>>创建service");
        instance = this;
        notificationUtils = new NotificationUtils(ContentService.this);
        try {
            nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            Utils.getInstance().setContext(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void initNotification(int ss, String title, int status, int taskid) {
        try {
            notificationUtils.sendNotification(ss, "正在下载", title, status, taskid);
            Notification notification = new NotificationCompat.Builder(this.getBaseContext())
                    .setProgress(100, ss, false).setSmallIcon(R.drawable.dn_banner_logo)
                    .setContentInfo("下载中:" + title).setContentTitle("正在下载").build();
            nm.notify(0, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUnLoadedTask() {
        try {
            List<FileInfoTable> infos = FileInfoTable.dao.getAll();
            ObvaDexLogUtil.d(">>>>>>>>>>>>>infos:" + infos.size());
            if (infos.size() == 0) {
                return;
            }
            int ArraySize = infos.size();
            if (ArraySize > MAX_DOWN_NUM) {
                // 只开启max个任务下载
                ArraySize = MAX_DOWN_NUM;
            }
            for (int i = 0; i < ArraySize; i++) {
                ObvaDexLogUtil.d(">>>>>>>>>>>>>fileName:" + infos.get(i).getFileName());
                ObvaDexLogUtil.d(">>>>>>>>>>>>>fileUrl:" + infos.get(i).getUrl());
                addTask(infos.get(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (flags != 134217728) {
            try {
                ObvaDexDispatcher.dispatcher("serviceinit", new Object[]{this, intent});
                initUnLoadedTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 添加任务: 已有任务在运行直接加入，超过最大数量就添加到等待任务堆栈
     *
     * @param fileInfo 文件的下载信息 模型
     */
    public void addTask(final FileInfoTable fileInfo) {

        if (taskList.size() < MAX_DOWN_NUM) {
            if (taskList.containsKey(fileInfo.getUrl())) {
                return;
            }
            if (FileInfoTable.dao.isSavedUrl(fileInfo.getUrl())) {

            } else {
                fileInfo.save();
            }
            showToast("已加入下载任务");
            task = new DownloadTask(ContentService.this);
            task.setCallBack(ContentService.this);
            ThreadExecutor.getInstance().execute(new InitRunnable(fileInfo, task));
            return;
        }
        if (WaitingQueueTable.dao.isExistWithUrl(fileInfo.getUrl())) {
            showToast("已经在下载任务中了");
            return;
        }
        WaitingQueueTable queueTask = new WaitingQueueTable(fileInfo.getUrl(), fileInfo.getLength());
        boolean lz = queueTask.save();
        if (lz) {
            showToast("已加入等待堆栈");
        } else {
            showToast("加入下载任务失败");
        }

    }

    /**
     * 发送Toast 提示信息
     *
     * @param msg 提示内容
     */
    public void showToast(final String msg) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ContentService.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(ContentService.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    class InitRunnable implements Runnable {
        private DownloadTask task;
        private FileInfoTable fileInfoTable;

        public InitRunnable(FileInfoTable fileInfoTable, DownloadTask task) {
            this.fileInfoTable = fileInfoTable;
            this.task = task;
        }

        @Override
        public void run() {

            HttpURLConnection urlConnection = null;
            int fileLength = 0;

            try {
                URL url = new URL(fileInfoTable.getUrl());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setRequestMethod("GET");
                final int code = urlConnection.getResponseCode();
                if (code != 200) {
                    String newUrl = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setRequestMethod("GET");
                }
                fileLength = urlConnection.getContentLength();
                if (fileLength < 0) {
                    throw new Exception("The file length error  >>> " + fileLength);
                }
                if (taskList.containsKey(fileInfoTable.getUrl())) {
                    throw new Exception("down file the tasklist has contains the video: " + fileInfoTable.getUrl());
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (fileInfoTable != null) {
                    fileInfoTable.delete();
                }
                downCancel(fileInfoTable);
                return;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // 获取文件的大小值
            fileInfoTable.setLength(fileLength);
            // 保存任务
            taskList.put(fileInfoTable.getUrl(), task);

            task.initTaskInfo(fileInfoTable);
            //下载任务开始
            task.start();
            if (downLoadInterface != null) {
                downLoadInterface.downStart(fileInfoTable);
            }
        }
    }

    /**
     * 根据url 获取任务
     *
     * @return
     */
    public DownloadTask getTask(String Url) {
        return taskList.containsKey(Url) ? taskList.get(Url) : null;
    }

    /**
     * 根据Url 判断是否包含下载任务
     *
     * @return 是否包含url 对应的任务
     */
    public boolean hasDownList(String Url) {
        return taskList.containsKey(Url);
    }


    /**
     * 停止下载
     *
     * @param taskUrl 下载 对应的地址
     */
    public void pauseDown(String taskUrl) {
        if (taskList.containsKey(taskUrl)) {
            DownloadTask task = taskList.get(taskUrl);
            task.pause();
        }
    }


    public void setCancelStatus(String taskUrl) {
        if (taskList.containsKey(taskUrl)) {
            DownloadTask task = taskList.get(taskUrl);
            task.cancel();
        }
    }

    /**
     * 移除下载的任务
     *
     * @param taskUrl 任务对应的Url
     */
    public void deleteTaskItem(String taskUrl) {
        if (taskList.containsKey(taskUrl)) {
            taskList.remove(taskUrl);
        }
    }


    /**
     * 取消下载任务
     *
     * @param mFileInfo 文件数据
     */
    @Override
    public synchronized void downCancel(FileInfoTable mFileInfo) {
        if (downLoadInterface != null) {
            downLoadInterface.downCancel(mFileInfo);
        }
        Intent intent = new Intent("downloadcontent" + mFileInfo.getFileName().substring(0, mFileInfo.getFileName().length() - 4));
        intent.putExtra("progress", mFileInfo.getFinish() / 1024 / 1024 + "MB");
        intent.putExtra("state", "3");
        sendBroadcast(intent);

        deleteTaskItem(mFileInfo.getUrl());
        mFileInfo.setDownloadstate(DownloadTask.STATUS_CANCEL);
        notifyNotification(mFileInfo, DownloadTask.STATUS_CANCEL);
        popFileInfo();
    }

    public FileInfoTable popFileInfo() {
        //获取并取出数据第一条数据并开始下载
        WaitingQueueTable task = WaitingQueueTable.dao.pop();
        FileInfoTable mFileInfo = null;
        if (task != null) {
            mFileInfo = new FileInfoTable(task.getUrl(), task.getLength(), 0L);
            addTask(mFileInfo);
        }
        return mFileInfo;
    }


    /**
     * 下载完成的任务，主要做的事情：安装app文件
     *
     * @param mFileInfo
     */
    @Override
    public synchronized void downComplete(FileInfoTable mFileInfo) {
        if (downLoadInterface != null) {
            downLoadInterface.downComplete(mFileInfo);
        }
        deleteTaskItem(mFileInfo.getUrl());
        notifyNotification(mFileInfo, DownloadTask.STATUS_COMPELE);
        popFileInfo();
        ObvaDexLogUtil.d(">>>>>>>>>>>>>filename:" + mFileInfo.getFileName());
        mFileInfo.getFileName().split(".apk");
        ObvaDexDispatcher.dispatcher("downSucc", new Object[]{getApplicationContext(), mFileInfo.getFileName()});


    }

    public void downLoadFile(final String url, String saveName) {
        downloadId = PRDownloader.download(url, DnGlobal.path, saveName)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {

                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {

                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {

                        int prg = (int) (progress.currentBytes * 100 / progress.totalBytes);
                        initNotification(prg, "下载中", DownloadTask.STATUS_DOWN, downloadId);
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {

                    }

                    @Override
                    public void onError(com.downloader.Error error) {

                    }
                });
    }

    @Override
    public void downPause(FileInfoTable mFileInfo) {
        mFileInfo.setDownloadstate(DownloadTask.STATUS_PAUSE);
        notifyNotification(mFileInfo, DownloadTask.STATUS_PAUSE);
    }

    @Override
    public void downProcess(FileInfoTable mFileInfo) {
        if (downLoadInterface != null) {
            downLoadInterface.downProcess(mFileInfo);
        }
        mFileInfo.setDownloadstate(DownloadTask.STATUS_DOWN);
        notifyNotification(mFileInfo, DownloadTask.STATUS_DOWN);

    }

    @Override
    public synchronized void downError(final FileInfoTable mFileInfo) {
        if (downLoadInterface != null) {
            downLoadInterface.downError(mFileInfo);
        }
        if (mFileInfo.getRepeatDown() < MAX_REPEAT_COUNT) {
            mFileInfo.setRepeatDown(mFileInfo.getRepeatDown() + 1);
            Handler handler = new Handler(this.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDown(mFileInfo.getUrl());
                }
            }, 5000);
        } else {
            mFileInfo.delete();
            downCancel(mFileInfo);
            Intent intent = new Intent("downloadcontent" + mFileInfo.getFileName().substring(0, mFileInfo.getFileName().length() - 4));
            intent.putExtra("progress", mFileInfo.getFinish() / 1024 / 1024 + "MB");
            intent.putExtra("state", "3");
            sendBroadcast(intent);

        }

    }

    DownLoadInterface downLoadInterface;

    public void setDownLoadInterface(DownLoadInterface downLoad) {
        this.downLoadInterface = downLoad;
    }


    /**
     * 下载完成后提示安装
     */
    public void installApk(File filePath) {
        try {
            String packageName = getAppProcessName(ContentService.this);
            ObvaDexLogUtil.d(">>>>>>>>>>>>>>>>>>>packageName:" + packageName);
            Intent install = new Intent(Intent.ACTION_VIEW);
            int sdkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.targetSdkVersion;

            if (sdkVersion < 23) {
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
                } else {
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Uri apkUri = FileProvider.getUriForFile(this, packageName + ".fileprovider", filePath);//在AndroidManifest中的android:authorities值
                    if (apkUri != null) {
                        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    } else {
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        install.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
                    }
                }
            }
            ContentService.this.startActivity(install);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 取某个Url 对应的任务的进度值
     *
     * @param Url 对应的url 地址
     * @return 对应该Url 的任务的进度值
     */
    public double getProcessLabel(String Url) {
        double progess = 0;
        if (taskList.containsKey(Url)) {
            FileInfoTable mFileInfo = taskList.get(Url).getmFileInfoTable();
            if (mFileInfo == null) {
                return 0;
            }
            progess = Double.parseDouble(String.format("%.2f", (((double) taskList.get(Url).getFinished()) / ((double) mFileInfo.getLength())) * 100));
        }
        return progess;
    }

    /**
     * 暂停PRDownloader下载任务
     */
    public void pause(int downloadId) {
        try {
            PRDownloader.pause(downloadId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void contuine(int downloadId) {
        PRDownloader.resume(downloadId);
    }

    /**
     * 计算下载进度，下载完成的apk文件提示安装
     *
     * @param mFileInfo 文件数据
     */
    public void notifyNotification(FileInfoTable mFileInfo, int type) {
        try {

            if (mFileInfo != null) {
                Double progress = Double.parseDouble(String.format("%.2f", (((double) mFileInfo.getFinish()) / ((double) mFileInfo.getLength())) * 100));
                //进度说明
                String processNmu = numberFormat.format((float) (mFileInfo.getFinish() / 1024 / 1024) / (float) (mFileInfo.getLength() / 1024 / 1024) * 100);
                String notificationText = mFileInfo.getFinish() / 1024 / 1024 + "MB" + "/" + mFileInfo.getLength() / 1024 / 1024 + "MB";
                int iprogress = Integer.parseInt(processNmu);
            }
            if (type == DownloadTask.STATUS_COMPELE && mFileInfo != null && mFileInfo.getFileName().endsWith(".apk")) {
                File mFile = new File(DnGlobal.path, mFileInfo.getFileName());
                if (mFile.exists()) {
                    installApk(mFile);
                }
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    public void startDown(String url) {
        if (taskList.containsKey(url)) {
            DownloadTask task = taskList.get(url);
            task.continueDown();
        }
    }

    public boolean isCancel(String Url) {
        return taskList.containsKey(Url) ? taskList.get(Url).getDown_status() == DownloadTask.STATUS_CANCEL : false;
    }

    public boolean isDowning(String Url) {
        return taskList.containsKey(Url) ? taskList.get(Url).getDown_status() == DownloadTask.STATUS_DOWN : false;
    }

    public boolean isPause(String Url) {
        return taskList.containsKey(Url) ? taskList.get(Url).getDown_status() == DownloadTask.STATUS_PAUSE : false;
    }

    /**
     * 获取当前进程名
     */
    public String getAppProcessName(Context context) {
        //当前应用pid
        int pid = android.os.Process.myPid();
        //任务管理类
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //遍历所有应用运行级别
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            //找到对应当前应用的进程名
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }
}
