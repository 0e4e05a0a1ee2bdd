/*
 * A started service sets up the push client and then keeps topic subscriptions in step with device
 * and settings values. onCreate initializes PushClient with the device id, registers it, and then
 * initializes the service helpers. Once TopicManager has started, START and SCHEDULE resubscribe
 * topics, STOP ends the service, and TOPIC_UPDATED refreshes the stored value for one subscribed
 * topic. TopicManager.values maps each subscribed topic string back to its key. updateTopics fills
 * this map and TOPIC_UPDATED reads it.
 */
package com.opera.android.pushsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

import unnamed.PushClient;
import unnamed.TopicManager;

public class MiPushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; callers reach it only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        PushClient.initialize(this, DeviceInfoUtils.getDeviceId(SystemUtil.getContext()));
        PushClient.register(this);
        SystemUtil.initService(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // REGISTER_SUCCESSFUL is always handled. Until TopicManager has started, every other
            // action goes to DrarinoUtils.handleServiceIntent instead of the branches below.
            if ("com.opera.android.pushsdk.action.internal.REGISTER_SUCCESSFUL".equals(action)) {
                TopicManager.getInstance().onRegisterSuccess();
            } else if (!TopicManager.getInstance().isStarted()) {
                DrarinoUtils.handleServiceIntent(this, intent);
            } else if ("com.opera.android.pushsdk.action.internal.START".equals(action)) {
                updateTopics();
            } else if ("com.opera.android.pushsdk.action.internal.SCHEDULE".equals(action)) {
                updateTopics();
            } else if ("com.opera.android.pushsdk.action.internal.STOP".equals(action)) {
                // stopSelf(startId) stops the service only if no newer start request has arrived
                // since this one.
                stopSelf(startId);
            } else if ("com.opera.android.pushsdk.action.internal.RESET".equals(action)) {
                // nothing to do on reset
            } else {
                // A topic that updateTopics never recorded in TopicManager.values returns early
                // with no change. An empty topic falls through to the final return.
                if ("com.opera.android.pushsdk.action.internal.TOPIC_UPDATED".equals(action)) {
                    String topic = intent.getStringExtra("mipushservice.extra.TOPIC");
                    TopicManager instance = TopicManager.getInstance();
                    if (!TextUtils.isEmpty(topic)) {
                        String topicKey = instance.values.get(topic);
                        Context context;
                        if (topicKey == null) {
                            return Service.START_NOT_STICKY;
                        }
                        context = SystemUtil.getContext();
                        // Each known key is refreshed from the same source updateTopics uses, for
                        // example "topic_branding" from DeviceInfoUtils.getBranding(). Any other
                        // key is ignored.
                        if (topicKey.equals("topic_version_name")) {
                            instance.putTopicValue("topic_version_name", DeviceInfoUtils.getVersionName(context));
                        } else if (topicKey.equals("topic_branding")) {
                            instance.putTopicValue("topic_branding", DeviceInfoUtils.getBranding());
                        } else if (topicKey.equals("topic_channel_id")) {
                            instance.putTopicValue("topic_channel_id", DeviceInfoUtils.getChannelId(context));
                        } else if (topicKey.equals("topic_ab_test_id")) {
                            instance.putTopicValue("topic_ab_test_id", SettingsManager.getInstance().getString("ab_test_id"));
                        }
                    }
                }
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * The four keys are handled in a fixed order: version name, branding, channel id, A/B test id.
     * For each, the stored value is compared with a fresh one and the subscription is swapped if
     * they differ. The new value is then recorded as mapping to its key, even when it is empty or
     * unchanged.
     */
    private void updateTopics() {
        String currentTopic = TopicManager.getInstance().getTopicValue("topic_version_name");
        String topic = DeviceInfoUtils.getVersionName(this);
        updateTopic(currentTopic, topic);
        putTopicValue(topic, "topic_version_name");
        currentTopic = TopicManager.getInstance().getTopicValue("topic_branding");
        topic = DeviceInfoUtils.getBranding();
        updateTopic(currentTopic, topic);
        putTopicValue(topic, "topic_branding");
        currentTopic = TopicManager.getInstance().getTopicValue("topic_channel_id");
        topic = DeviceInfoUtils.getChannelId(this);
        updateTopic(currentTopic, topic);
        putTopicValue(topic, "topic_channel_id");
        currentTopic = TopicManager.getInstance().getTopicValue("topic_ab_test_id");
        topic = SettingsManager.getInstance().getString("ab_test_id");
        updateTopic(currentTopic, topic);
        putTopicValue(topic, "topic_ab_test_id");
    }

    /**
     * A swap needs a non-empty new value that differs from the current one. currentTopic must be
     * non-null because equals is called on it. For example, current "1.0" and new "1.1"
     * unsubscribe "1.0" if isValidTopic accepts it, then subscribe "1.1"; a new value of "" does
     * nothing.
     */
    private void updateTopic(String currentTopic, String newTopic) {
        if (!TextUtils.isEmpty(newTopic) && !currentTopic.equals(newTopic)) {
            if (TopicManager.isValidTopic(currentTopic)) {
                PushClient.unsubscribeTopic(this, currentTopic);
            }
            PushClient.subscribeTopic(this, newTopic);
        }
    }

    // Maps a subscribed topic back to the key it was derived from
    private static void putTopicValue(String topic, String key) {
        TopicManager.getInstance().values.put(topic, key);
    }
}
