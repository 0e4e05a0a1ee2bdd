/*
 * Singleton that holds pushed big-picture messages and preloaded small-picture messages and
 * chooses which of them appear on the lock screen or as a system notification. Producers call
 * addPushMessages or addPreloadMessages, which append to the inner MessageQueue and then call
 * tryShowMessage. When at least one lock-screen message qualifies, tryShowMessage posts a change
 * event and asks the lock-screen activity to launch. Selection reads the user's lock-screen and
 * notification switches from SettingsManager, and the limits, display mode and intervals from
 * OnlineConfiguration. showNotification2 takes one qualifying message out of the queue, enforces a
 * minimum interval for preloaded ones, logs a statistics event and picks the notification style by
 * picture size.
 */
package com.opera.android.messages;

import android.content.Context;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.lockscreen.ScreenLockActivity;
import com.opera.android.notification.NotificationHandler;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BigPicMessage;
import unnamed.BaseMessage;
import unnamed.MessagesChangedEvent;
import unnamed.ScreenStateMonitor2;
import unnamed.SmallPicMessage;
import unnamed.Subscribe;
import unnamed.TriggerMessageEvent;

public class MessagesManager {


    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static MessagesManager instance;

    private MessageQueue queue;

    private MessagesManager() {
        this.queue = new MessageQueue();
    }

    public static MessagesManager getInstance() {
        if (instance == null) {
            instance = new MessagesManager();
        }
        return instance;
    }

    public void addPreloadMessages(List<SmallPicMessage> preloadMessages) {
        queue.addPreloadMessages(preloadMessages);
        tryShowMessage();
    }

    public void addPushMessages(List<BigPicMessage> pushMessages) {
        // An empty batch returns early and never reaches tryShowMessage.
        if (pushMessages.size() == 0) {
            return;
        }
        queue.addPushMessages(pushMessages);
        tryShowMessage();
    }


    public  void setEnabled(boolean EnableState){
        enabled = EnableState;
    }


    /**
     * Starts false; isEnabled is true only when this flag and the user's lock-screen switch are
     * both on.
     */
    boolean enabled = false;

    public boolean isEnabled(){
        return this.enabled && isScreenLockEnabled();
    }

    public void showNotification2() {

        // Null when the notification switch is off or no queued message qualifies.
        BaseMessage msg = getNotificationMessage();
        if (msg == null) return;



        // The message leaves the queue before the display-mode and frequency checks, so one
        // rejected by them is dropped and not offered again.
        removeMessages(Arrays.asList(msg));
        if (msg.getNotifyType().isValid()) {

            // 如果是预加载频道，检查一下当前频率是否允许显示。
            if(msg.getMessageType().isPreloadMsg()){
                // The frequency setting is in minutes. With a value of 30 the gap must exceed
                // 1,800,000 ms; if the last preload notification was 20 minutes ago (1,200,000 ms)
                // this returns, and the timestamp is updated only when the check passes.
                boolean frequency_enable = ((System.currentTimeMillis() - SettingsManager.getInstance().getLastPreloadTime())  > OnlineConfiguration.getInstance().getConfig().message.frequency * 60000L);
                if(!frequency_enable){
                    return;
                } else {
                    SettingsManager.getInstance().setLastPreloadTime(System.currentTimeMillis());
                }
            }

            // Encoded as 1 or 0 for the statistics event.
            int isPush = msg.getMessageType().isPushMsg() ? 1 : 0;
            int isPreload = msg.getMessageType().isPreloadMsg() ? 1 : 0;

            //推送或预加载频道
            DrarinoStatsReporter.logEvent(new TriggerMessageEvent(TriggerMessageEvent.TriggerPosition.NOTIFICATION,
                    isPush, isPreload
            ));


            Context context = SystemUtil.getContext();
            String source = msg.getSource();
            // A null or empty source falls back to a string resource.
            if (TextUtils.isEmpty(source)) {
                source = SystemUtil.getContext().getString(R.string.default_msg_msg);
            }

            // BIG_PIC gets the big-picture style and BANNER_PIC the banner style; SMALL_PIC and
            // UNKNOWN both get the plain notification.
            if (msg.getPicType() == MessagesManager.PicSize.BIG_PIC) {
                NotificationHandler.showBigPictureNotification(context, msg.getText(), source, msg.getIcon(), msg.getUrl(),msg.getMessageType());
            } else if (msg.getPicType() == MessagesManager.PicSize.BANNER_PIC) {
                NotificationHandler.showBannerNotification(context, msg.getText(), source, msg.getIcon(), msg.getUrl(),msg.getMessageType());
            } else {
                NotificationHandler.showNotification(context, msg.getText(), source, msg.getIcon(), msg.getUrl(), msg.getMessageType());
            }
        }
    }

    /**
     * Kind of message; only push and preload have predicates, and the other two values match
     * neither.
     */
    public enum MessageSource {
        CNM_PUSH_MSG,       //推送
        PRELOAD_NEWS_MSG,   //预加载
        WAKEUP_MSG,         //拉起页面
        UNKNOWN;            //未知

        public boolean isPushMsg() {
            return this == CNM_PUSH_MSG;
        }

        public boolean isPreloadMsg() {
            return this == PRELOAD_NEWS_MSG;
        }


    }

    /**
     * The declaration order is significant because getDisplayMode indexes values() with the
     * configured integer: 0 is NO_DISPLAY, 1 SCREEN_LOCK, 2 NOTIFICATION and 3
     * NOTIFICATION_IF_SCREENLOCK_FAILED.
     */
    public enum DisplayMode {
        NO_DISPLAY, SCREEN_LOCK, NOTIFICATION, NOTIFICATION_IF_SCREENLOCK_FAILED;

        public boolean supportScreenLock() {
            return this == SCREEN_LOCK || this == NOTIFICATION_IF_SCREENLOCK_FAILED;
        }

        public boolean supportNotification() {

            return this == NOTIFICATION || this == NOTIFICATION_IF_SCREENLOCK_FAILED;
        }

        public boolean supportNotificationOnly() {
            return this == NOTIFICATION;
        }

        public boolean isValid() {
            return this != NO_DISPLAY;
        }
    }




    /**
     * Three-state switch in which NONE means no value has been set.
     */
    public enum SwitchState {
        NONE, ON, OFF;

        public boolean hasSetting() {
            return this != NONE;
        }

        public boolean isOn() {
            return this == ON;
        }
    }

    public enum PicSize {
        SMALL_PIC,  //预加载
        BANNER_PIC, //banner
        BIG_PIC,
        UNKNOWN
    }


    /**
     * 获取预加载开关
     */
    public boolean isPreloadEnabled() {
        return OnlineConfiguration.getInstance().getConfig().message.enabled;
    }

    /**
     * 获取预加载样式
     */
    public DisplayMode getDisplayMode() {
        // A configured value outside 0..3 throws ArrayIndexOutOfBoundsException here.
        return DisplayMode.values()[OnlineConfiguration.getInstance().getConfig().message.displayMode];
    }

    public long getScreenLockDelay() {
        // While the device is charging and no lock-screen message qualifies, there is no delay.
        if (ScreenStateMonitor2.getInstance().isCharging() &&
                queue.getScreenLockMessages().isEmpty()) {
            return 0;
        }

        // The default time is in minutes. With 10 the message may appear 600,000 ms after the last
        // lock-screen display; 4 minutes later the result is 360,000, and once that time has
        // passed max clamps the result to 0.
        long appearTime = SettingsManager.getInstance().getLastScreenLockTime() +
                OnlineConfiguration.getInstance().getConfig().message.defaultTime * 60000L;


        return Math.max(0, appearTime - System.currentTimeMillis());
    }

    private int getMaxScreenLockMessages() {
        return OnlineConfiguration.getInstance().getConfig().message.maxScreenLockMessages;
    }

    public List<BaseMessage> getScreenLockMessages() {
        return queue.getScreenLockMessages();
    }

    /**
     * Builds sample messages, all big-picture ones first and then the small ones.
     */
    public List<BaseMessage> createMessages(int smallPicCount, int bigPicCount) {
        List<BaseMessage> result = new ArrayList<>();
        for (int i = 0; i < bigPicCount; i++) {
            result.add(BigPicMessage.createSample());
        }
        for (int i = 0; i < smallPicCount; i++) {
            result.add(SmallPicMessage.createSample());
        }
        return result;
    }

    public BaseMessage getNotificationMessage() {
        return queue.getNotificationMessage();
    }

    public void removeMessages(List<BaseMessage> messages) {
        queue.removeMessages(messages);
    }



    private boolean eventRegistered;


    /**
     * The flag makes repeated calls register the listener only once.
     */
    public void registerEvents() {
        if (eventRegistered) {
            return;
        }
        EventDispatcher.register(settingListener);
        eventRegistered = true;
    }

    private final SettingListener settingListener = new SettingListener();

    class SettingListener {

        private SettingListener() {
        }

        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            // Each branch only calls the matching switch getter; nothing is stored or dispatched
            // from here.
            if (event.key.equals("show_screenlock_message")) {

                isScreenLockEnabled();
            } else if (event.key.equals("show_system_notification_bar_message")) {

                isNotificationEnabled();
            }
        }
    }

    /**
     * Two lists kept in insertion order; addAll does not filter duplicates, and every read in this
     * class scans from the front.
     */
    class MessageQueue {
        List<BigPicMessage> pushMessages;
        List<SmallPicMessage> preloadMessages;

        private MessageQueue() {
            pushMessages = new ArrayList<>();
            preloadMessages = new ArrayList<>();
        }

        void addPushMessages(List<BigPicMessage> pushMs) {
            pushMessages.addAll(pushMs);
        }

        void addPreloadMessages(List<SmallPicMessage> preloadMs) {
            preloadMessages.addAll(preloadMs);
        }


        List<BaseMessage> getScreenLockMessages() {
            List<BaseMessage> result = new ArrayList<>();

            // The result is empty when the lock-screen switch is off or the configured maximum is
            // zero or less.
            int maxScreenLock = getMaxScreenLockMessages();
            if (!isScreenLockEnabled() || maxScreenLock <= 0) {
                return result;
            }

            // At most one push message is taken: the first whose display mode allows the lock
            // screen and which is in its period. hasPreload only records that this slot is used,
            // and hasBigPic records whether that message is a big picture.
            boolean hasBigPic = false;
            boolean hasPreload = false;

            // 只能允许有一个大图
            for (BigPicMessage msg : pushMessages) {
                if (msg.getNotifyType().supportScreenLock() && msg.isInPeriod()) {
                    hasBigPic = (msg.getPicType() == PicSize.BIG_PIC);
                    result.add(msg);
                    hasPreload = true;
                    break;
                }
            }
            int count = preloadMessages.size();
            if (count > 0 && MessagesManager.getInstance().getDisplayMode().supportScreenLock()) {
                // Preloaded messages are not checked for period or display mode, only the global
                // display mode. Example with maximum 3 and 5 preloads: after a big-picture push,
                // min(1, 2) = 1 is added; after a small push, min(5, 2) = 2; with no push, min(5,
                // 3) = 3. With maximum 1 and a big picture, the result is min(1, 0) = 0.
                int size = hasBigPic ? Math.min(1, maxScreenLock - 1) :
                        Math.min(count, maxScreenLock - (hasPreload ? 1 : 0));
                result.addAll(preloadMessages.subList(0, size));
            }
            return result;
        }

        /**
         * Push messages come first and must allow notification and be in their period. Otherwise
         * the first preload whose mode allows notification is returned, without a period check.
         */
        BaseMessage getNotificationMessage() {
            // 只有一条， 匹配了就直接返回
            BaseMessage result = null;
            if (isNotificationEnabled()) {
                // 推送消息
                for (BigPicMessage msg : pushMessages) {
                    if (!msg.getNotifyType().supportNotification()) {
                        continue;
                    }
                    if (msg.isInPeriod()) {
                        result = msg;
                        break;
                    }
                }

                if (result == null) {
                    // 预加载消息
                    for (SmallPicMessage msg : preloadMessages) {
                        if (msg.getNotifyType().supportNotification()) {
                            result = msg;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * List.remove uses equals and removes only the first match, so a duplicated entry loses
         * one copy per call.
         */
        void removeMessages(List<BaseMessage> messages) {
            for (BaseMessage m : messages) {
                pushMessages.remove(m);
                preloadMessages.remove(m);
            }



        }
    }




    /**
     * 锁屏开关
     */
    public boolean isScreenLockEnabled() {
        return SettingsManager.getInstance().isScreenLockMessageEnabled();
    }

    /**
     * 通知栏开关
     */
    public boolean isNotificationEnabled() {
         return SettingsManager.getInstance().isNotificationMessageEnabled();
    }

    boolean dirty = false;

    /**
     * Synchronized on this instance; nothing happens unless at least one lock-screen message
     * qualifies.
     */
    public synchronized void tryShowMessage() {

        if (getScreenLockMessages().size() > 0) {
            OpLog.debug("MessagesManager", "tryShowMessage()");
            MessagesChangedEvent msgEvent = new MessagesChangedEvent();

            EventDispatcher.post(msgEvent);

            ScreenLockActivity.launchIfNeeded(SystemUtil.getContext());
        }
    }


}
