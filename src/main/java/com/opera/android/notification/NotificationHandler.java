/*
 * Builds and posts system notifications for the CNM, preloaded news and wake-up message sources,
 * and handles taps on them and their dismissal. The three public show methods pick a style.
 * buildNotification then assembles the notification with a content intent and a delete intent that
 * target NotificationReceiver, with one action per message source, and postNotification posts it
 * under a fresh id. When a broadcast arrives, the receiver opens the attached URL in the start
 * activity on a tap and logs a statistics event for both taps and dismissals.
 */
package com.opera.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.opera.android.OperaStartActivity;
import com.opera.android.R;
import com.opera.android.messages.MessagesManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.GregorianCalendar;
import java.util.UUID;

import unnamed.ClickMessageEvent;
import unnamed.GotoFunctionEvent;
import unnamed.NightNotificationBuilder;
import unnamed.NotificationReminderEvent;

public class NotificationHandler {
    /**
     * Added to the current time by nextRequestCode, so two notifications posted in the same
     * millisecond still get different ids; being static, it lasts for the life of the process.
     */
    private static int requestCounter;

    /**
     * Target of every content and delete intent built below; each action constant maps to one
     * branch, and any other action falls through with nothing done.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals(NOTIFICATION_CNMMSG_CLICKED)) {
                String url = intent.getStringExtra(NOTIFICATION_URL);

                // With a null url, createViewIntent returns an Intent with no action or data that
                // only targets the start activity.
                Intent ie = NotificationHandler.createViewIntent(context, url);
                // The receiver's context is not an activity, so Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                ie.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(ie);

                // The URL is logged as given, which may be null.
                DrarinoStatsReporter.logEvent(new ClickMessageEvent(
                        ClickMessageEvent.ClickMessageType.CNM, ClickMessageEvent.ClickPosition.NOTIFICATION, url));
            } else if (action.equals(NOTIFICATION_NEWSMSG_CLICKED)) {
                String url = intent.getStringExtra(NOTIFICATION_URL);

                Intent ie = NotificationHandler.createViewIntent(context, url);
                ie.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(ie);

                DrarinoStatsReporter.logEvent(new ClickMessageEvent(
                        ClickMessageEvent.ClickMessageType.PRELOAD_NEWS, ClickMessageEvent.ClickPosition.NOTIFICATION, url));
            } else if (action.equals(NOTIFICATION_WAKEUPMSG_CLICKED)) {
                String url = intent.getStringExtra(NOTIFICATION_URL);

                Intent ie = NotificationHandler.createViewIntent(context, url);
                ie.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(ie);

                // A wake-up tap logs two events: the reminder click and a jump to the news list
                // from the notification bar.
                DrarinoStatsReporter.logEvent(new NotificationReminderEvent(NotificationReminderEvent.ReminderMessageType.WAKEUP,
                        NotificationReminderEvent.ReminderAction.CLICKED));
                DrarinoStatsReporter.logEvent(new GotoFunctionEvent(GotoFunctionEvent.GotoFeature.news_list,
                        GotoFunctionEvent.GotoWhere.notif_bar));
            } else if (action.equals(NOTIFICATION_CNMMSG_CANCELLED)) {
                // Dismissals open nothing and only log a canceled reminder event for the matching
                // source.
                DrarinoStatsReporter.logEvent(new NotificationReminderEvent(NotificationReminderEvent.ReminderMessageType.CNM,
                        NotificationReminderEvent.ReminderAction.CANCELED));
            } else if (action.equals(NOTIFICATION_NEWSMSG_CANCELLED)) {
                DrarinoStatsReporter.logEvent(new NotificationReminderEvent(NotificationReminderEvent.ReminderMessageType.PRELOAD_NEWS,
                        NotificationReminderEvent.ReminderAction.CANCELED));
            } else if (action.equals(NOTIFICATION_WAKEUPMSG_CANCELLED)) {
                DrarinoStatsReporter.logEvent(new NotificationReminderEvent(NotificationReminderEvent.ReminderMessageType.WAKEUP,
                        NotificationReminderEvent.ReminderAction.CANCELED));
            }
        }
    }

    private static final String NOTIFICATION_CNMMSG_CLICKED = "com.opera.android.notification.NotificationHandler"
            + "_notification_cnmmsg_clicked";
    private static final String NOTIFICATION_NEWSMSG_CLICKED = "com.opera.android.notification.NotificationHandler"
            + "_notification_newsmsg_clicked";
    /**
     * Extra key under which the content intent carries the message URL to the receiver.
     */
    private static final String NOTIFICATION_URL = "com.drarino.mini.android.sys_noti_bar_msg_url";

    private static final String NOTIFICATION_CNMMSG_CANCELLED = "com.opera.android.notification.NotificationHandler"
            + "_notification_cnmmsg_cancelled";
    private static final String NOTIFICATION_NEWSMSG_CANCELLED = "com.opera.android.notification.NotificationHandler"
            + "_notification_newsmsg_cancelled";

    private static final String NOTIFICATION_WAKEUPMSG_CLICKED = "com.opera.android.notification.NotificationHandler"
            + "_notification_wakeupmsg_clicked";
    private static final String NOTIFICATION_WAKEUPMSG_CANCELLED = "com.opera.android.notification.NotificationHandler"
            + "_notification_wakeupmsg_cancelled";

    /**
     * Chosen by the public show methods and read only in createBuilder, to decide how the image is
     * shown.
     */
    enum NotificationStyle {
        BIG_PICTURE_NOTIFICATION,
        BANNER_NOTIFICATION,
        NORMAL_NOTIFICATION,
    }

    /**
     * Shows the image, if any, as the large icon, and posts it under an id from nextRequestCode.
     */
    public static void showNotification(Context context, String title, String message,
            Drawable drawable, String url, MessagesManager.MessageSource ms) {
        Notification notification = buildNotification(context, title, message, drawable, url,
                NotificationStyle.NORMAL_NOTIFICATION, ms);
        postNotification(context, notification);
    }

    /**
     * Shows the image inside the banner_notification layout as custom content.
     */
    public static void showBannerNotification(Context context, String title, String message,
            Drawable drawable, String url, MessagesManager.MessageSource ms) {
        Notification notification = buildNotification(context, title, message, drawable, url,
                NotificationStyle.BANNER_NOTIFICATION, ms);
        postNotification(context, notification);

    }

    /**
     * Shows the image in the expanded big-picture style.
     */
    public static void showBigPictureNotification(Context context, String title, String message,
            Drawable drawable, String url, MessagesManager.MessageSource ms) {

        Notification notification = buildNotification(context, title, message, drawable, url,
                NotificationStyle.BIG_PICTURE_NOTIFICATION, ms);
        postNotification(context, notification);

    }

    private static Notification buildNotification(Context context, String title, String message,
            Drawable drawable, String url, NotificationStyle style, MessagesManager.MessageSource ms) {
        // The builder comes from createBuilder, so the style, custom content or large icon is
        // already set. Auto-cancel removes the notification when it is tapped, and the ticker
        // repeats the title.
        NotificationCompat.Builder builder = NotificationHandler.createBuilder(context, drawable,
                style).setWhen(getWhenTime()).setDefaults(Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true).setSmallIcon(R.drawable.notification_icon).setContentTitle(
                        title).setTicker(title).setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(message);

        // For a source other than the three handled ones, both intents are null and are passed to
        // the builder as null.
        builder.setContentIntent(createContentIntent(ms, url));
        builder.setDeleteIntent(createDeleteIntent(ms));

        return builder.build();
    }

    /**
     * The context comes from SystemUtil, not from the caller. Each content intent gets a random
     * request code because PendingIntents with the same action and request code count as one. With
     * flags 0 the existing one, and its old URL extra, would be reused, so distinct codes keep
     * each notification's own URL.
     */
    private static PendingIntent createContentIntent(MessagesManager.MessageSource ms, String url) {
        Context context = SystemUtil.getContext();
        PendingIntent pendingIntent = null;

        if (MessagesManager.MessageSource.CNM_PUSH_MSG == ms) {
            Intent ie = new Intent(context, NotificationReceiver.class);
            ie.setAction(NOTIFICATION_CNMMSG_CLICKED);
            ie.putExtra(NOTIFICATION_URL, url);
            pendingIntent = PendingIntent.getBroadcast(context, (int) UUID.randomUUID().hashCode(),
                    ie, 0);
        } else if (MessagesManager.MessageSource.PRELOAD_NEWS_MSG == ms) {
            Intent ie = new Intent(context, NotificationReceiver.class);
            ie.setAction(NOTIFICATION_NEWSMSG_CLICKED);
            ie.putExtra(NOTIFICATION_URL, url);
            pendingIntent = PendingIntent.getBroadcast(context, (int) UUID.randomUUID().hashCode(),
                    ie, 0);
        } else if (MessagesManager.MessageSource.WAKEUP_MSG == ms) {
            Intent ie = new Intent(context, NotificationReceiver.class);
            ie.setAction(NOTIFICATION_WAKEUPMSG_CLICKED);
            ie.putExtra(NOTIFICATION_URL, url);
            pendingIntent = PendingIntent.getBroadcast(context, (int) UUID.randomUUID().hashCode(),
                    ie, 0);
        }

        return pendingIntent;
    }

    /**
     * Delete intents carry no extras, so request code 0 is enough, and all notifications of one
     * source share the same PendingIntent.
     */
    private static PendingIntent createDeleteIntent(MessagesManager.MessageSource ms) {
        Context context = SystemUtil.getContext();
        PendingIntent pendingIntent = null;

        if (MessagesManager.MessageSource.CNM_PUSH_MSG == ms) {
            Intent ie = new Intent(context, NotificationReceiver.class);
            ie.setAction(NOTIFICATION_CNMMSG_CANCELLED);
            pendingIntent = PendingIntent.getBroadcast(context, 0, ie, 0);
        } else if (MessagesManager.MessageSource.PRELOAD_NEWS_MSG == ms) {
            Intent ie = new Intent(context, NotificationReceiver.class);
            ie.setAction(NOTIFICATION_NEWSMSG_CANCELLED);
            pendingIntent = PendingIntent.getBroadcast(context, 0, ie, 0);
        } else if (MessagesManager.MessageSource.WAKEUP_MSG == ms) {
            Intent ie = new Intent(context, NotificationReceiver.class);
            ie.setAction(NOTIFICATION_WAKEUPMSG_CANCELLED);
            pendingIntent = PendingIntent.getBroadcast(context, 0, ie, 0);
        }

        return pendingIntent;
    }

    private static void postNotification(Context context, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The id from nextRequestCode decides whether an earlier notification is replaced; a
        // repeated id would replace it.
        notificationManager.notify(nextRequestCode(), notification);
    }

    private static NightNotificationBuilder createBuilder(Context context, Drawable drawable,
            NotificationStyle style) {
        NightNotificationBuilder builder = NightNotificationBuilder.create(context);
        // Without a drawable no image is set, and the builder keeps only the fields added in
        // buildNotification.
        if (drawable == null) {
            return builder;
        }

        // The drawable is turned into a bitmap once and used by whichever style branch runs.
        Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
        if (style == NotificationStyle.BIG_PICTURE_NOTIFICATION) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        } else if (style == NotificationStyle.BANNER_NOTIFICATION) {
            // Custom RemoteViews from the app's package replace the standard content view with the
            // banner_notification layout, whose banner_image view gets the bitmap.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.banner_notification);
            rv.setImageViewBitmap(R.id.banner_image, bitmap);
            builder.setContent(rv);
        } else {
            builder.setLargeIcon(bitmap);
        }

        return builder;
    }

    /**
     * The component is always the start activity; a URL adds ACTION_VIEW and the parsed URI as
     * data, so the activity can open it.
     */
    private static Intent createViewIntent(Context context, String url) {
        if (url == null) {
            return new Intent(context, OperaStartActivity.class);
        }

        return new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, OperaStartActivity.class);
    }

    private static int nextRequestCode() {
        requestCounter++;
        // The millisecond time is cast to int, which keeps only its low 32 bits, so the result can
        // be negative; the counter is then added, and int overflow wraps silently. Example: time
        // 1,000 and counter 3 give id 1,003.
        return (int) GregorianCalendar.getInstance().getTimeInMillis() + requestCounter;
    }

    private static long getWhenTime() {
        // Below API 14 a fixed timestamp, above it the start of the next day, on 14 itself the current time.
        final int L14 = 14;
        if (android.os.Build.VERSION.SDK_INT < L14) {
            return 17000000L;
        } else if (android.os.Build.VERSION.SDK_INT > L14) {
            // Integer division by the length of a day drops the time of day in UTC days, and
            // adding one day gives the next midnight UTC. Example: 90,000,000 ms / 86,400,000 = 1,
            // plus 1 = 2, times 86,400,000 = 172,800,000.
            return (System.currentTimeMillis() / (1000L * 60L * 60L * 24L) + 1L)
                    * (1000L * 60L * 60L * 24L);
        } else {
            return System.currentTimeMillis();
        }
    }

}
