/*
 * Android service that runs one push cycle per start command and sets an alarm to start itself
 * again when destroyed. onCreate prepares the shared settings, HTTP client, retriever and reporter
 * with the application context. onStartCommand applies the intent's action to the settings, then
 * either stops at once or chains a ping, a message fetch and a report upload, each started from
 * the previous one's callback and ending in stopSelf. When FileUtils2.isFroyoOrLater returns
 * false, setup is skipped and the process is killed on the first start command.
 */
package com.opera.android.pushsdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.opera.android.utilities.SystemUtil;

import unnamed.FileUtils2;
import unnamed.MessageTagChecker;
import unnamed.PluginHttpClient;
import unnamed.PushMessageRetriever;
import unnamed.PushSettings;
import unnamed.StatisticsReporter;

public class PushService extends Service {
    private PushSettings pushClient;
    private MessageTagChecker scheduler;

    @Override
    public void onCreate() {
        super.onCreate();

        // Returning here leaves pushClient and scheduler null; onStartCommand kills the process
        // under the same condition before they are used.
        if (!FileUtils2.isFroyoOrLater()) {
            return;
        }

        Context context = getApplicationContext();
        pushClient = PushSettings.getInstance();
        pushClient.init(context);
        PluginHttpClient.init(context);
        PushMessageRetriever.getInstance().init(context);
        StatisticsReporter.getInstance().setContext(context);
        scheduler = new MessageTagChecker(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // re-init SystemUtils to set the default application context
        SystemUtil.init(this);

        if (!FileUtils2.isFroyoOrLater()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return START_NOT_STICKY;
        }

        handleIntent(intent);
        stopIfIdle(startId);

        // With START_NOT_STICKY the system does not restart the service on its own after the
        // process dies; the alarm set in onDestroy brings about the next start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is driven only by started intents.
        return null;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if ("com.opera.android.pushsdk.action.internal.START".equals(action)) {
            String uid = intent.getStringExtra("uid");
            // The test server is used when the extra is absent.
            boolean useTestServer = intent.getBooleanExtra("use_test_server", true);

            pushClient.setForceStop(false);
            pushClient.setUserTestServer(useTestServer);
            // A different uid resets the stored settings before the new id is saved; equals is
            // called on the stored id, so it must not be null.
            if (!pushClient.getUserId().equals(uid)) {
                resetPushClient();
                pushClient.setUserId(uid);
            }
        } else if ("com.opera.android.pushsdk.action.internal.STOP".equals(action)) {
            pushClient.setForceStop(true);
        } else if ("com.opera.android.pushsdk.action.internal.RESET".equals(action)) {
            resetPushClient();
        } else if ("com.opera.android.pushsdk.action.internal.SCHEDULE".equals(action)) {
        } else {
            Log.d("PushService", "unknow action: " + action);
        }
    }

    @Override
    public void onDestroy() {
        // The alarm is set before the service goes away so the cycle resumes later; scheduleAlarm
        // skips it under the same idle conditions stopIfIdle checks.
        scheduleAlarm();
        super.onDestroy();
    }

    //--------------------------------------------------------------------------
    // private methods

    private void resetPushClient() {
        pushClient.resetDefaults();
    }

    private void stopIfIdle(final int startId) {
        // Stops at once when force-stopped, or when neither a sid nor a user id is stored.
        if (pushClient.isForceStop() ||
            (!pushClient.hasSid() && !pushClient.hasUserId())) {
            stopSelf(startId);
            return;
        }

        final Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        };

        final Runnable reportRunnable = new Runnable() {
            @Override
            public void run() {
                StatisticsReporter.getInstance().uploadPendingReports(stopRunnable);
            }
        };

        final Runnable fetchRunnable = new Runnable() {
            @Override
            public void run() {
                PushMessageRetriever.getInstance().retrieve(reportRunnable);
            }
        };

        // The chain runs ping, then fetch, then report upload, then stopSelf(startId); a newer
        // start command has a higher id, so this call then leaves the service running.
        scheduler.ping(fetchRunnable);
    }

    private void scheduleAlarm() {
        if (pushClient.isForceStop() ||
            (!pushClient.hasSid() && !pushClient.hasUserId())) {
            return;
        }
        Intent intent = new Intent(this, PushService.class);
        intent.setAction("com.opera.android.pushsdk.action.internal.SCHEDULE");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so setting the alarm
        // replaces any earlier one rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP treats the trigger argument as an absolute wall-clock time in milliseconds
        // and wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                getNextDelay(),
                pendingIntent);
    }

    private long getNextDelay() {
        return scheduler.getNextPingDelay();
    }
}
