/*
 * Runs a registered callback on the main thread each time a repeating, inexact alarm fires.
 * startPreloadAlarm stores a single static callback and schedules the alarm. The alarm's broadcast
 * receiver starts this intent service, whose onHandleIntent runs on a worker thread and posts the
 * callback to the main looper. cancelPreloadAlarm clears the callback and cancels the alarm; a
 * non-null callback is also the marker that an alarm is active.
 */
package com.opera.android.messages;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.TimeSpan;

public class MessagesPreloadIntervalService extends IntentService {

    public static interface PreloadCallback {
        public void onPreload();
    }
    private static String tag = MessagesPreloadIntervalService.class.getSimpleName();
    /**
     * Main-looper handler, so the callback runs on the UI thread rather than on the service's
     * worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static class OnAlarmReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent wakeIntent = new Intent(context, MessagesPreloadIntervalService.class);
            try {
                // A failure to start the service is printed and swallowed, so only that one tick's
                // preload is skipped.
                SystemUtil.startServiceCompat(context, wakeIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public MessagesPreloadIntervalService() {
        super(MessagesPreloadIntervalService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Calls makeForeground before IntentService queues the intent for onHandleIntent.
        SystemUtil.makeForeground(this);

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Static and shared by the scheduling methods and the service; non-null means an alarm is
     * scheduled.
     */
    private static PreloadCallback callback = null;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (callback != null) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    // Checked again on the main thread because cancelPreloadAlarm may have cleared
                    // it after the post.
                    if (callback != null) {
                        callback.onPreload();
                    }
                }
            });
        }
    }

    public static void startPreloadAlarm(PreloadCallback callback, long delay, long interval) {
        if (callback == null) {
            return;
        }
        // an alarm that is already running is left untouched
        if (MessagesPreloadIntervalService.callback != null) {
            return;
        }
        MessagesPreloadIntervalService.callback = callback;
        scheduleAlarm(SystemUtil.getAppContext(), delay, interval);
    }
    /**
     * Does nothing when no callback is set, so repeated cancels have no further effect.
     */
    public static void cancelPreloadAlarm() {
        if (callback != null) {
            callback = null;
            cancelAlarm(SystemUtil.getAppContext());
        }
    }

    private static void scheduleAlarm(Context context, long delay, long interval) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, OnAlarmReceive.class);
        // Request code 0 with the same receiver intent makes this the PendingIntent that
        // cancelAlarm looks up.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With zero delay the receiver is triggered at once by a direct broadcast and the first
        // alarm comes one interval later; otherwise the first alarm comes after the delay.
        // Example: delay 0 and interval 60000 give a preload now, then about once a minute.
        if (delay == 0) {
            context.sendBroadcast(intent);
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, TimeSpan.currentTimeMillis() + interval, interval, pIntent);
        } else {
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, TimeSpan.currentTimeMillis() + delay, interval, pIntent);
        }
    }

    private static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, OnAlarmReceive.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, in which case there
        // is nothing to cancel.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pIntent != null) {
            am.cancel(pIntent);
            pIntent.cancel();
        }
    }

}
