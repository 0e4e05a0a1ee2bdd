/*
 * Sticky background service that sets the start mode, persistent settings and stats on its first
 * start command, then reacts to screen state changes by preloading news into the message system.
 * Turning the screen off while connected, with notifications enabled, syncs push and may schedule
 * a preload through MessagesPreloadIntervalService. Turning the screen on or unlocking cancels
 * that schedule, and unlocking may also show a pending notification message. preloadNews turns
 * NewsFlowItems that carry an image into SmallPicMessages for MessagesManager and schedules a
 * retry an hour later when the preloader returns null. The preloadScheduled flag makes
 * schedulePreload do nothing until cancelPreload clears it.
 */
package com.opera.android.daemon;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.opera.android.R;
import com.opera.android.messages.MessagesManager;
import com.opera.android.messages.MessagesPreloadIntervalService;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.pushsdk.PushManager;
import com.opera.android.settings.PersistentSettingManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.ScreenStateMonitor;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.NewsFlowManager;
import com.opera.newsflow.preload.NewsPreloader;

import java.util.ArrayList;
import java.util.List;

import unnamed.NewsFlowItem;
import unnamed.BaseMessage;
import unnamed.ScreenStateMonitor2;
import unnamed.SmallPicMessage;

public class DrarinoDaemonService extends Service implements ScreenStateMonitor.ScreenStateListener {

    private boolean started = false;

    private boolean preloadScheduled = false;
    private final NewsPreloader newsPreloader = new NewsPreloader();
    MessagesPreloadIntervalService.PreloadCallback preloadListener;

    private static DrarinoDaemonService instance;

    /**
     * Builds its own object with the constructor under a class lock. The field is assigned nowhere
     * else, so this is not the object Android creates when start() launches the service.
     */
    public static DrarinoDaemonService getInstance() {
        if (instance == null) {
            synchronized (DrarinoDaemonService.class) {
                if (instance == null) {
                    instance = new DrarinoDaemonService();
                }
            }
        }
        return instance;
    }

    public static void start(Context context) {
        // Any exception is caught and logged, not only a SecurityException, so callers never see a
        // failed start.
        try {
            if (!SystemUtil.isServiceRunning(context, DrarinoDaemonService.class.getName())) {
                Intent intent = new Intent(context, DrarinoDaemonService.class);
                SystemUtil.startServiceCompat(context, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            OpLog.error("DrarinoDaemonService", "SecurityException, fail to start DrarinoDaemonService.");
        }
    }

    public void initSettings() {
        DrarinoStatsReporter.getInstance2().start2();

        // Clearing runs first, so the two checks below then find empty values and record them
        // again.
        if (DeviceInfoUtils.shouldReportInstall(this)) {
            PersistentSettingManager.clearAll();
        }

        if (TextUtils.isEmpty(PersistentSettingManager.getFirstInstallTime())) {
            PersistentSettingManager.recordFirstInstallTime();
        }

        if (TextUtils.isEmpty(PersistentSettingManager.getFirstChannelId())) {
            PersistentSettingManager.setFirstChannelId(DeviceInfoUtils.getChannelId(this));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ScreenStateMonitor.getInstance().addListener(this);

        ScreenStateMonitor2.getInstance().startMonitoring();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DrarinoStatsReporter.getInstance2().stop2();

        ScreenStateMonitor2.getInstance().stopMonitoring();
        ScreenStateMonitor.getInstance().removeListener(this);
        cancelPreload();

        started = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Initialization runs once per service object, and onDestroy resets the flag. With
        // START_STICKY the system may restart the service with a null intent, which falls back to
        // "normal".
        if (!started) {
            started = true;

            String mode = null;

            if (intent != null) {
                mode = intent.getStringExtra("mode");
            }
            if (mode == null) {
                mode = "normal";
            }

            applyStartMode(mode);
            initSettings();

            int type = toStartModeId(mode);
            DrarinoStatsReporter.getInstance2().reportStats(type);
        }

        // The service is made foreground on every start command, not only the first.
        SystemUtil.makeForeground(this);
        return START_STICKY;
    }


    /**
     * Apply new start mode if it hasn't been initialized.
     */
    private void applyStartMode(String mode) {
        // Only an unset start mode is changed. Any mode other than "normal" (ignoring case)
        // becomes SILENTLY.
        if (SettingsManager.getInstance().getStartMode() == SettingsManager.StartMode.NONE) {
            if (mode.equalsIgnoreCase("normal")) {
                SettingsManager.getInstance().setStartMode(SettingsManager.StartMode.NORMAL);
            } else {
                SettingsManager.getInstance().setStartMode(SettingsManager.StartMode.SILENTLY);
            }
        }
    }

    private int toStartModeId(String modeName) {
        // This comparison is case-sensitive, unlike applyStartMode: "SILENT" sets SILENTLY there
        // but maps to 1 here.
        if ("silent".equals(modeName)) {
            return 3;
        } else if ("permanent".equals(modeName)) {
            return 4;
        }
        return 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onScreenStateChanged(ScreenStateMonitor.State state) {
        if (state == ScreenStateMonitor.State.OFF) {
            // Push sync needs only connectivity and notifications being enabled. The preload
            // additionally needs a valid display mode.
            if (DeviceInfoUtils.isConnected(SystemUtil.getAppContext()) && !isNotificationsDisabled()) {
                if (MessagesManager.getInstance().getDisplayMode().isValid()) {
                    schedulePreload(MessagesManager.getInstance().getScreenLockDelay());
                }

                PushManager.getInstance().syncPush();
            }
        } else if (state == ScreenStateMonitor.State.ON) {
            cancelPreload();
        } else if (state == ScreenStateMonitor.State.USER_PRESENT) {
            cancelPreload();
            // show notification message when screen unlock.
            BaseMessage msg = MessagesManager.getInstance().getNotificationMessage();
            if (msg != null) {
                // On unlock, a pending message is shown when messages are disabled or when its
                // type supports notification only.
                if (!MessagesManager.getInstance().isEnabled()
                        || msg.getNotifyType().supportNotificationOnly()) {
                    MessagesManager.getInstance().showNotification2();
                }
            }
        }
    }


    public boolean isNotificationsDisabled() {
        return !SettingsManager.getInstance().areNotificationsEnabled();
    }

    private void schedulePreload(long delayMs) {
        if (preloadScheduled) {
            return;
        }

        // Converts the configured minutes to milliseconds; for example, 30 minutes gives 1,800,000
        // ms.
        long intervalMs = OnlineConfiguration.getInstance().getConfig().message.preloadIntervalMinutes * 60000L;

        preloadListener = new MessagesPreloadIntervalService.PreloadCallback() {
            @Override
            public void onPreload() {
                preloadNews();
            }
        };

        // A delay of zero or less preloads at once without an alarm. preloadScheduled is still
        // set, so later calls are skipped until cancelPreload runs.
        if (delayMs <= 0) {
            preloadNews();
        } else {
            MessagesPreloadIntervalService.startPreloadAlarm(preloadListener, delayMs, intervalMs);
        }
        preloadScheduled = true;
    }

    public void preloadIfStale() {
        long last = SettingsManager.getInstance().getLastNewsPreloadTime();
        // Stale means more than ten minutes (600000 ms) have passed since the last recorded
        // preload.
        boolean outOfDate = System.currentTimeMillis() - last > 600000;
        if (outOfDate) {
            preloadNews();
        }
    }

    public void preloadNews() {
        if (!NewsFlowManager.getInstance().isPreloadEnabled()) {
            return;
        }

        newsPreloader.startPreload(new NewsPreloader.PreloadCallback() {
            @Override
            public void onPreloaded(List<NewsFlowItem> result) {
                if (result == null) {
                    // cancelPreload must come first because it clears preloadScheduled. Otherwise
                    // schedulePreload would return without scheduling the hourly retry.
                    cancelPreload();
                    schedulePreload(AlarmManager.INTERVAL_HOUR);
                    return;
                }

                List<SmallPicMessage> messages = new ArrayList<SmallPicMessage>();

                for (NewsFlowItem item : result) {
                    String content = item.getId();
                    // The item's id becomes the message content, with a default string when the id
                    // is empty.
                    if (TextUtils.isEmpty(content)) {
                        content = SystemUtil.getAppContext().getString(R.string.default_msg_msg);
                    }

                    // Items without a layout image are dropped, and only the first image URL is
                    // used.
                    if (item.hasLayoutImage()) {
                        messages.add(new SmallPicMessage(
                                        item.getCategory(), item.getTitle(), content, item.getPublishTime(), item.getImageUrl(0), null
                                )
                        );
                    }
                }

                MessagesManager.getInstance().addPreloadMessages(messages);
                // The timestamp is updated for any non-null result, even when no item produced a
                // message.
                SettingsManager.getInstance().setLastNewsPreloadTime(System.currentTimeMillis());
            }
        });
    }

    private void cancelPreload() {
        // Does nothing when no schedule is active, so onDestroy and screen-on can call it
        // unconditionally.
        if (!preloadScheduled) {
            return;
        }

        MessagesPreloadIntervalService.cancelPreloadAlarm();
        preloadScheduled = false;
    }

}
