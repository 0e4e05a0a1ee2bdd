/*
 * Builds and posts one download progress notification under the fixed id 1. On Android 8.0 and
 * later it uses a custom layout with a pause/continue button, and below that a plain progress
 * notification. sendNotification creates the channel and then calls getChannelNotification, which
 * stores the RemoteViews and registers ButtonBroadcastReceiver once; the built Notification is
 * kept in a field. A button press comes back as a broadcast, and the receiver uses isDownload to
 * call ContentService.instance.contuine or pause, changes the label and posts the stored
 * notification again. The receiver therefore depends on a notification having been built first.
 */
package com.obvadex.b;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.obvadex.R;
import com.obvadex.morethreads.services.DownloadTask;

public class NotificationUtils extends ContextWrapper {
    private static final String TAG = "NotificationUtils";

    private NotificationManager manager;
    public static final String id_2 = "channel_1";
    public static final String name = "channel_name_1";
    private final int NOTIFICATION_ID = 0xa01;
    private final int REQUEST_CODE = 0xb01;
    public Context context;
    // 通知栏按钮
    public static final String ACTION_BUTTON = "com.notification.intent.action.ButtonClick";
    public static final String INTENT_BUTTONID_TAG = "ButtonId";
    public static final int BUTTON_PALY_ID = 1;
    public ButtonBroadcastReceiver receiver;
    Notification notification;
    RemoteViews remoteViews;
    public boolean isDownload =false;

    public NotificationUtils(Context base) {
        super(base);
        this.context = base;
    }

    /**
     * 获取NotificationManager对象
     */
    final NotificationManager getManager() {
        // Fetched once and cached for every later notify call.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * Called on every send on Android 8.0 and later; calling it again with the same id does not
     * create a second channel. The API 26 class is only reached from that branch.
     */
    public void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(id_2, name,
                NotificationManager.IMPORTANCE_HIGH);

        getManager().createNotificationChannel(channel);
    }

    /**
     * Android 8.0创建通知
     */

    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(int progress, String title, String content, int status, int downloadID) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), id_2);
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.dn_ad_message);
        // Kept in a field so the button receiver can change this exact view later.
        remoteViews = mRemoteViews;

        builder.setSmallIcon(android.R.drawable.stat_notify_more);
        builder.setCustomContentView(mRemoteViews);

        // Registered once per NotificationUtils instance, on the first build; later builds reuse
        // it.
        if (receiver == null) {
            receiver = new ButtonBroadcastReceiver();
            IntentFilter ff = new IntentFilter();
            ff.addAction(ACTION_BUTTON);
            registerReceiver(receiver, ff);
        }
        Intent intent = new Intent(ACTION_BUTTON);
        intent.putExtra(INTENT_BUTTONID_TAG, BUTTON_PALY_ID);
        intent.putExtra("downloadID", downloadID);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the button always carries the newest downloadID.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.btn1, buttonPendingIntent);
        // isDownload follows status; any other status leaves both the flag and the label
        // unchanged.
        if (status == DownloadTask.STATUS_DOWN) {
            isDownload =true;
            mRemoteViews.setTextViewText(R.id.btn1, "暂停");
        }
        if (status == DownloadTask.STATUS_PAUSE) {
            isDownload =false;
            mRemoteViews.setTextViewText(R.id.btn1, "继续");
        }
        mRemoteViews.setProgressBar(R.id.ad_down_progress_bar_h, 100, progress, false);
        return builder;
    }

    /**
     * 获取普通通知
     */
    public NotificationCompat.Builder getNotification_25(int progress, String title, String content) {
        // Pre-8.0 path: a standard progress bar with no button, cancelled when tapped, built
        // without a channel id.
        return new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(content)
                .setProgress(100, progress, false) // 表示进度
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);
    }

    public void sendNotification(int progress, String title, String noti_message, int status, int downloadID) {
        // Both branches post under id 1, so each call replaces the previous notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            // Stored so the button receiver can post this notification again after editing its
            // views.
            this.notification = getChannelNotification(progress, title, noti_message, status, downloadID).build();
            getManager().notify(1, this.notification);
        } else {
            Notification notification = getNotification_25(progress, title, noti_message).build();
            getManager().notify(1, notification);
        }
    }

    /**
     * 通知栏添加按钮事件广播接收
     */
    public class ButtonBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_BUTTON)) {
                //通过传递过来的ID判断按钮点击属性
                int buttonId = intent.getIntExtra(INTENT_BUTTONID_TAG, 0);
                int downloadID = intent.getIntExtra("downloadID", 0);
                switch (buttonId) {
                    case BUTTON_PALY_ID:
                        // isDownload is not changed here; it changes only when the next
                        // getChannelNotification call passes a status.
                        if (!isDownload) {
                            ContentService.instance.contuine(downloadID);
                            remoteViews.setTextViewText(R.id.btn1, "暂停");
                        } else {
                            ContentService.instance.pause(downloadID);
                            remoteViews.setTextViewText(R.id.btn1, "继续");
                        }
                        // Posts again the notification whose RemoteViews were just edited; both
                        // fields are set only by getChannelNotification.
                        getManager().notify(1, notification);
                        break;

                    default:
                        break;
                }

            }
        }
    }
}
