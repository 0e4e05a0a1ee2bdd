package com.opera.android.pushednotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.opera.android.IntentResolver;
import com.opera.android.OperaStartActivity;
import com.drarino.browser.R;

/**
 * Show and cancel notification in Android's status bar.
 */
public class NotificationHandler {

    /**
     * Notification Icon ID. Only one notification is shown, id always be 1.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Extra keys are prefixed with the class name so they do not collide with other extras.
     */
    private static final String EXTRA_CLEAR_NOTIFICATIONS = "com.opera.android.pushednotification.NotificationHandler.clear";
    private static final String EXTRA_ACTIVATE_NOTIFICATIONS = "com.opera.android.pushednotification.NotificationHandler.activated";


    /**
     * Cancels the notification shown in the status bar.
     */
    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Shows data in Android's standard notification layout, replacing any previous notification.
     *
     * @param context dialog context
     * @param title   title of the notification.
     * @param msg     the message shown in the notification.
     * @param intent  the intent to be sent when the message is clicked.
     */
    public static void showNotification(Context context, String title, String msg, Intent intent) {
        // A fixed id means every call replaces the single notification.
        int id = NOTIFICATION_ID;

        String tickerText = context.getString(R.string.notification_from_server_ticker);
        Notification notification = new Notification(R.drawable.notification_icon, tickerText, System.currentTimeMillis());
        // Auto-cancel removes it when tapped. Insistent repeats its alert until the user responds.
        notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for an equal intent
        // (same action, data and class, extras not compared) and replaces its extras.
        notification.setLatestEventInfo(context, title, msg, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels first so the notification is posted anew rather than updated in place.
        nm.cancel(id);
        nm.notify(id, notification);

    }

    /**
     * Same as showNotification but this method also sends the url.
     *
     * @param context         the context that created this object
     * @param title           message title
     * @param content         message content
     * @param url             url to go to
     * @param clearWhenOnLine whether to mark the intent as activated
     */
    static void showUrlNotification(Context context, String title, String content, String url, boolean clearWhenOnLine) {
        Intent intent;
        // A null url yields an intent with no target.
        if (url == null) {
            intent = new Intent();
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, OperaStartActivity.class);
        }
        IntentResolver.putIntentType(intent, IntentResolver.DrarinoIntentType.CNM_MESSAGE);
        // The extra is added only when true, so its absence means false.
        if (clearWhenOnLine) {
            intent.putExtra(NotificationHandler.EXTRA_ACTIVATE_NOTIFICATIONS, clearWhenOnLine);
        }
        showNotification(context, title, content, intent);
    }

    /**
     * Marks the notifications as cleared, deletes the status bar notification and asks
     * DisplayNotificationService to clear its notifications.
     */
    public static void clearNotifications(Context context) {
        // The flag is written asynchronously before the service is started.
        PushedNotificationPrefs.setBoolean(context, "hasCleared", true);
        //delete notification icon
        NotificationHandler.cancelNotification(context);
        Intent intent = new Intent(context, DisplayNotificationService.class);
        intent.putExtra(EXTRA_CLEAR_NOTIFICATIONS, true);
        context.startService(intent);
    }
}
