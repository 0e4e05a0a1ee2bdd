/*
 * Runs DownloadManager3 work inside an Android service. Each start command carries a task id and a
 * boolean flag, and the service either cancels that task or resumes it, passing itself as the
 * context. On API 26 and above it moves itself to the foreground in onCreate, using a notification
 * with an empty title and text on its own channel. Binding is not supported, because onBind
 * returns null.
 */
package com.drarino.ad.sdk.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import unnamed.DownloadManager3;
import unnamed.ResourceUtils;

public class AppDownloadService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification is posted only from API 26 on; older versions run the
        // service without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String taskId = intent.getStringExtra("task_id");
            // The extra picks the action: true cancels the task, and false or absent resumes it. A
            // null intent skips both calls.
            if (intent.getBooleanExtra("downloading", false)) {
                DownloadManager3.getInstance().cancelTask(taskId);
            } else {
                DownloadManager3.getInstance().resumeTask(this, taskId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showForegroundNotification() {
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel id carries the host package name, giving "bxbsdk.<package>".
            String notificationChannelId = "bxbsdk." + getPackageName();
            String channelName = "通知";
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // Creating a channel whose id already exists keeps its current settings, so repeating
            // this on every onCreate does not reset them.
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(this, notificationChannelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setSmallIcon(ResourceUtils.findDrawableRes(this, "bxb_empty_notification_icon"));
        builder.setContentTitle("");
        builder.setContentText("");
        Notification notification = builder.build();
        // The id passed to startForeground must be non-zero.
        startForeground(1, notification);
    }
}
