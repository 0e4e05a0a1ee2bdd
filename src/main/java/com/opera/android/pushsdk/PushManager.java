/*
 * Singleton that owns the push client and keeps it in step with settings and online configuration.
 * init must run before the start, stop and pause methods, because it creates the client and
 * registers the event handler. Analytics and push SDK setup happen only in the main process or in
 * a process whose name contains ":channel". A change in the configured push channel is saved and
 * causes a full restart, while toggling the system notification bar setting stops or syncs the
 * client.
 */
package com.opera.android.pushsdk;

import com.opera.android.EventDispatcher;
import com.opera.android.messages.MessagesManager;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ProcessUtils;
import com.opera.android.utilities.StartTimeProfiler;
import com.opera.android.utilities.SystemUtil;

import unnamed.AnalyticsPushInitializer;
import unnamed.OnlineConfigChangedEvent;
import unnamed.PushServiceActions;
import unnamed.PushServiceController;
import unnamed.Subscribe;

public class PushManager {
    private static PushManager instance = new PushManager();
    /**
     * Read once when the singleton is built, then compared against online config values in
     * applyPushType.
     */
    private int pushType = SettingsManager.getInstance().getPushType();
    private PushServiceActions client;
    private final PushEventHandler eventHandler = new PushEventHandler();

    public static PushManager getInstance() {
        return instance;
    }

    public void init() {
        client = createClient();

        EventDispatcher.register(eventHandler);

        // NOTE: only do analytics related works and start the service in
        // the main process or the channel process
        String processName = ProcessUtils.getCurrentProcessName();
        if ((ProcessUtils.isMainProcess(SystemUtil.getApplicationContext()))
            || (processName != null && processName.contains(":channel"))) {

            StartTimeProfiler.begin(StartTimeProfiler.Type.UMENG_SDK_INIT);
            AnalyticsPushInitializer.getInstance().initAnalytics();
            AnalyticsPushInitializer.getInstance().initPush();
            StartTimeProfiler.end(StartTimeProfiler.Type.UMENG_SDK_INIT);
        }
    }

    /**
     * An equal value is ignored, so repeated config events with the same channel cause no restart.
     */
    private void applyPushType(int newPushType) {
        if (newPushType != pushType) {
            SettingsManager.getInstance().setPushType(newPushType);
            pushType = newPushType;
            restartPush();
        }
    }

    /**
     * Package-visible factory; restartPush calls it again to replace the client.
     */
    PushServiceActions createClient() {
        return PushServiceController.getInstance();
    }

    public void syncPush() {
        // Starting needs both notification bar messages and message preloading enabled.
        if (isPushEnabled()) {
            client.start(DeviceInfoUtils.getDeviceId(SystemUtil.getApplicationContext()), false);
        }
    }

    private boolean isPushEnabled() {
        if (!SettingsManager.getInstance().isShowSystemNotificationBarMessage()) {
            return false;
        }

        if (!MessagesManager.getInstance().isPreloadEnabled()) {
            return false;
        }

        return true;
    }

    public void stopPush() {
        client.stop();
    }

    public void restartPush() {
        // The old client is stopped before it is replaced, then the new one is started only if
        // push is allowed.
        stopPush();
        client = createClient();
        syncPush();
    }

    public void pausePush() {
        client.reset();
    }

    public void resumePush() {
        // Uses the same enabled check as syncPush, but schedules instead of starting.
        if (isPushEnabled()) {
            client.schedule();
        }
    }

    class PushEventHandler {
        private PushEventHandler() {}

        @Subscribe
        public void onOnlineConfigChanged(OnlineConfigChangedEvent e) {
            int newType = OnlineConfiguration.getInstance().getConfig().pushChannel;
            applyPushType(newType);
        }

        @Subscribe
        public void onSettingChanged(SettingChangedEvent e) {
            // Only this setting key is handled; other setting changes are ignored.
            if (e.key.equals("show_system_notification_bar_message")) {
                if (!SettingsManager.getInstance().isShowSystemNotificationBarMessage()) {
                    stopPush();
                } else {
                    syncPush();
                }
            }
        }
    }
}
