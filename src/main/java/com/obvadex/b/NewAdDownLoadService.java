/*
 * A started service that runs one download at a time through DownloadTask, shows its progress in a
 * custom notification and opens the package installer when the file arrives. download() moves the
 * shared static state from IDLE to RUNNING and builds a DownloadTask with this service as its
 * listener. The onUpdate, onPaused and onFailed callbacks redraw the notification, and a method
 * code picks the button label and the "state" extra its broadcast carries. onPaused, onFailed,
 * onCancel and onSuccess set state back to IDLE so that another download can start. The
 * notification button's broadcast comes back through DownloadReceiver to broadcastListener as an
 * int type.
 */
package com.obvadex.b;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvadex.R;
import com.obvadex.b.main.DownLoadInterface;
import com.obvadex.b.notification.DownloadReceiver;
import com.obvadex.b.notification.DownloadTask;
import com.obvadex.b.notification.NotificationUtil;
import com.obvadex.morethreads.db.FileInfoTable;

import java.io.File;
import java.util.List;

public class NewAdDownLoadService extends Service implements DownloadTask.DownloadListener {
    private static final String TAG = "NewAdDownLoadService";

    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to this service, so
     * callers holding it must expect null when no service is alive.
     */
    public static NewAdDownLoadService instance;

    /**
     * Static, so it outlives a single service instance; only download() moves it to RUNNING, and
     * each terminal callback returns it to IDLE.
     */
    private static DownloadTask.STATE state = DownloadTask.STATE.IDLE;
    public DownLoadInterface downLoadInterface;
    private ObvaDexReceiver doNewReceiver;
    private DownloadReceiver downloadReceiver;
    String fileName; // 本地文件名
    public String downloadurl;// 下载地址
    DownloadTask downloadTask;
    NotificationUtil notificationUtil;
    /**
     * Static guard so that the receivers and notificationUtil are created on the first download
     * only; onDestroy sets it back to true so the next service instance sets them up again.
     */
    private static boolean isFirst = true; // 是否第1次下载

    /**
     * Type 0 restarts with the stored url, file name and callback, 1 pauses the running task, and
     * 2 removes the notification; other values do nothing.
     */
    private DownloadReceiver.BroadcastListener broadcastListener = new DownloadReceiver.BroadcastListener() {
        @Override
        public void onReceive(int type) {
            try {
                switch (type) {
                    case 0:
                        // download() does nothing unless state is IDLE, which onPaused and
                        // onFailed set, so this builds a new DownloadTask before reStart is called
                        // on it.
                        download(downloadurl, fileName, downLoadInterface);
                        downloadTask.reStart();
                        break;
                    case 1:
                        if (downloadTask != null) {
                            // downloadTask is null after any terminal callback, so a pause that
                            // arrives late is ignored.
                            downloadTask.pause();
                        }
                        break;
                    case 2:
                        notificationUtil.cancelNotification();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts chmod 666 as a separate process and returns without waiting for it or reading its
     * exit code; Runtime.exec(String) splits the command on whitespace, so the path becomes one
     * argument only if it has no spaces.
     */
    public static void chmod(String path) {
        String cmd = "chmod 666 " + path;
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilt on every redraw; FLAG_CANCEL_CURRENT with request code 0 replaces the previous
     * intent, so the button always carries the newest "state" extra.
     */
    private PendingIntent broadcastPendingIntent;

    /**
     * Method 1 means running (button "暂停", or "完成" at 100%), 2 paused ("继续") and 3 failed ("重试");
     * any other code keeps the layout's label and adds no "state" extra. Any exception makes it
     * return null, which showNotification treats as skipping this update.
     */
    private RemoteViews getRemoteViews(int percent, int method) {
        RemoteViews rv_down = null;
        try {
            rv_down = new RemoteViews(getPackageName(), R.layout.dn_layout_remoteviews_download);
            rv_down.setImageViewResource(R.id.iv_icon, R.drawable.dn_default_icon);
            Intent intent = new Intent("me.mikasa.remoteviews.utils.DownloadReceiver");
            rv_down.setTextViewText(R.id.tv_percentage, percent + "%");

            String fileSuffix = downloadurl.substring(downloadurl.length() - 4, downloadurl.length());
            if (fileSuffix.indexOf(".apk") != -1) {
                //如果是文件显示文件名
                rv_down.setTextViewText(R.id.tv_file_name, fileName);
            } else {
                if (downloadurl.length() > 14) {
                    rv_down.setTextViewText(R.id.tv_file_name, downloadurl.substring(0, 14) + "...");
                } else {
                    rv_down.setTextViewText(R.id.tv_file_name, downloadurl);
                }
            }

            if (method == 1) {
                rv_down.setTextViewText(R.id.iv_state, "暂停");
                if (percent == 100) {
                    rv_down.setTextViewText(R.id.iv_state, "完成");
                    // At 100% the same button reads 完成 and its broadcast asks for "cancel" instead
                    // of "paused".
                    intent.putExtra("state", "cancel");
                } else {
                    intent.putExtra("state", "paused");
                }

            } else if (method == 2) {
                rv_down.setTextViewText(R.id.iv_state, "继续");
                intent.putExtra("state", "continue");
            } else if (method == 3) {
                rv_down.setTextViewText(R.id.iv_state, "重试");
                intent.putExtra("state", "fail");
            }


            // The maximum is 100, so percent is read as 0 to 100.
            rv_down.setProgressBar(R.id.notification_progress, 100, percent, false);

            broadcastPendingIntent = PendingIntent.getBroadcast(NewAdDownLoadService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            rv_down.setOnClickPendingIntent(R.id.iv_state, broadcastPendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
            rv_down = null;
        }
        return rv_down;
    }

    /**
     * Registers two receivers: one for the notification button action, which feeds
     * broadcastListener, and one for package added, replaced and removed events, which only match
     * with the "package" data scheme. If registration fails partway, a field may stay null, which
     * onDestroy checks.
     */
    private void initReceiver() {
        try {
            // 注册广播
            downloadReceiver = new DownloadReceiver(broadcastListener);
            IntentFilter downloadFilter = new IntentFilter();
            downloadFilter.addAction("me.mikasa.remoteviews.utils.DownloadReceiver");
            registerReceiver(downloadReceiver, downloadFilter);

            // 注册检查下载安装广播
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            doNewReceiver = new ObvaDexReceiver();
            registerReceiver(doNewReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Depends on notificationUtil, which download() creates on the first call; any exception here
     * is only printed.
     */
    private void showNotification(int percent, int method) {
        try {
            RemoteViews remoteViews = getRemoteViews(percent, method);
            if (remoteViews != null) {
                notificationUtil.getBuilder().setContent(remoteViews);
                notificationUtil.sendNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A call while a download is RUNNING is ignored, so a second URL is neither queued nor swapped
     * in. The url, name and callback are kept for the restart path in broadcastListener and for
     * onSuccess.
     */
    public void download(String downloadurl, String filename, DownLoadInterface downLoadInterface) {
        if (state == DownloadTask.STATE.IDLE) {
            state = DownloadTask.STATE.RUNNING;
            this.downloadurl = downloadurl;
            fileName = filename;
            this.downLoadInterface = downLoadInterface;
            downloadTask = new DownloadTask(this, downloadurl, filename, this);
            downloadTask.execute();
            // Receivers and the notification helper are created after the task has started, and
            // only once until onDestroy resets isFirst.
            if (isFirst) {
                initReceiver();
                notificationUtil = new NotificationUtil(NewAdDownLoadService.this);
                isFirst = false;
            }
        }


    }

    // 获取当前进程名称
    public String getAppProcessName(Context context) {
        //当前应用pid
        int pid = android.os.Process.myPid();
        //任务管理类
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //遍历所有运行中的进程
        List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
        // Returns the name of the process whose pid matches this one, or "" when none matches; the
        // FileProvider authority is built from this name.
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid)//得到当前应用
                return info.processName;//返回进程名
        }
        return "";
    }


    public void installApk(File file, Context context) {
        try {

            //获取当前进程名
            String prossName = getAppProcessName(this);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            int sdk_v = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).applicationInfo.targetSdkVersion;
            // Only the name is kept: a file at ".../tmp/a.apk" becomes DnGlobal.path + "/a.apk".
            File f2 = new File(DnGlobal.path + "/" + file.getName());

            if (sdk_v < Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(f2), "application/vnd.android.package-archive");
            } else {
                Uri fileuri = FileProvider.getUriForFile(context, prossName + ".fileprovider", f2);
                // setFlags replaces any earlier flags, so it must come before the addFlags call.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(fileuri, "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the same installer intent from an absolute path, but chooses the Uri type by the
     * device's SDK_INT. It has no try/catch, so failures such as FileProvider rejecting a path
     * outside its configured roots reach the caller.
     */
    public void installApk(String apkpath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File fileSrc = new File(apkpath);
        // android N系统 必须是这么写 要传入1个Provider类型的参数 第2个参数是进程名+".fileprovider"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileuri = FileProvider.getUriForFile(NewAdDownLoadService.this, getAppProcessName(NewAdDownLoadService.this) + ".fileprovider", fileSrc);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(fileuri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(fileSrc), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; other code reaches the running service through the static instance.
        return null;
    }

    @Override
    public void onCancel(String path) {
        try {
            // The task's file name is read before the field is cleared.
            showToast(downloadTask.getFileName() + "取消下载");
            downloadTask = null;
            state = DownloadTask.STATE.IDLE;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (downloadReceiver != null)
                unregisterReceiver(downloadReceiver);
            if (doNewReceiver != null)
                unregisterReceiver(doNewReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Lets the next service instance register its receivers and create notificationUtil again.
        isFirst = true;
        if (instance == this) {
            instance = null;
        }

    }



    @Override
    public void onFailed(int percent) {
        try {
            downloadTask = null;
            state = DownloadTask.STATE.IDLE;
            Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
            // Method 3 shows the retry button; state is already IDLE, so the retry broadcast
            // passes download()'s check.
            showNotification(percent, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaused(int percent, String path) {
        try {
            downloadTask = null;
            state = DownloadTask.STATE.IDLE;
            // A pause at 100% leaves the last progress notification as it is.
            if (percent < 100) {
                showNotification(percent, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSDcardMiss(String path) {

    }

    @Override
    public void onSuccess(String path) {
        try {

            // Cleared first so that a new download can start even if the completion steps below
            // throw.
            downloadTask = null;
            state = DownloadTask.STATE.IDLE;
            File file = new File(path);
            // If the file is missing, only the state reset takes effect: no callback, no install
            // and the notification stays.
            if (file.exists()) {
                if (downLoadInterface != null) {
                    FileInfoTable item = new FileInfoTable(downloadurl, file.getName());
                    downLoadInterface.downComplete(item);
                }
                installApk(file, getApplicationContext());
                notificationUtil.cancelNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onUpdate(int percent, String path) {
        try {
            // Every progress tick rebuilds the whole RemoteViews and its PendingIntent with method
            // 1.
            showNotification(percent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

}
