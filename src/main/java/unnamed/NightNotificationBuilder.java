/*
 * Builds notifications whose custom content view, on API 21 up to but not including API 24, is
 * spliced into the platform's default notification layout instead of replacing it. create makes
 * the builder and registers a channel first on API 26 and later. On those versions setContent
 * holds the views back, and getNotification and build insert them under the root layout id found
 * by NotificationStyleHelper.obtainStyle, after clearing that layout's children. On other versions
 * the views go straight to the superclass.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * Allows you to replace the contentView by using the specified layout,
 * the original contentView element will be replaced.
 */
public class NightNotificationBuilder extends NotificationCompat.Builder {

    /**
     * Views held back by setContent on API 21 to 23. Null means build and getNotification leave
     * the notification untouched.
     */
    private RemoteViews contentViews;
    private Context context;

    private NightNotificationBuilder(Context context) {
        super(context);
        this.context = context;
    }

    private NightNotificationBuilder(Context context, String channelId) {
        super(context, channelId);
        this.context = context;
    }

    public static NightNotificationBuilder create(Context context) {
        // The channel id is the package name, so repeated calls reuse the same channel id; lights
        // and vibration are off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = context.getPackageName();
            NotificationChannel notificationChannel = new NotificationChannel(id, "通知", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            nm.createNotificationChannel(notificationChannel);
            return new NightNotificationBuilder(context, id);
        } else {
            return new NightNotificationBuilder(context);
        }
    }

    @Override
    public NotificationCompat.Builder setContent(RemoteViews views) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            contentViews = views;
        } else {
            super.setContent(views);
        }

        return this;
    }

    @Override
    public Notification getNotification() {
        Notification notification = super.getNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                contentViews != null) {

            NotificationStyleHelper.NotificationStyleCache style = NotificationStyleHelper.obtainStyle(context);

            // layoutId stays 0 when the probe found no id, so the splice is skipped and the
            // default content view is kept.
            if (style != null && style.layoutId > 0) {
                notification.contentView.removeAllViews(style.layoutId);
                notification.contentView.addView(style.layoutId, contentViews);
            }
        }

        return notification;
    }

    @Override
    public Notification build() {
        Notification notification = super.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                contentViews != null) {

            NotificationStyleHelper.NotificationStyleCache style = NotificationStyleHelper.obtainStyle(context);

            if (style != null && style.layoutId > 0) {
                notification.contentView.removeAllViews(style.layoutId);
                notification.contentView.addView(style.layoutId, contentViews);
            }
        }

        return notification;
    }
}
