/*
 * Command and registration results arrive as a command name plus an argument list, and each known
 * command stores its arguments on success. Two success paths start MiPushService with an internal
 * action: a subscribed topic is sent as TOPIC_UPDATED with the topic as an extra, and a
 * registration result in onReceiveRegisterResult is sent as REGISTER_SUCCESSFUL. A failed
 * registration there instead posts a MiPushRetryTask after MiPushManager.RETRY_DELAY. Each of
 * these needs MiPushManager.isAvailable(), and the service is started with the manager's context,
 * not the callback's.
 */
package com.opera.android.pushsdk;

import android.content.Context;
import android.content.Intent;

import com.opera.android.R;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;

import java.util.List;

import unnamed.MiPushCommandResult;
import unnamed.MiPushManager;
import unnamed.MiPushRetryTask;
import unnamed.PushMessage;
import unnamed.PushMessageStore;
import unnamed.PushMessageReceiverBase;
import unnamed.PushStatsAction;
import unnamed.PushStatsEvent;
import unnamed.PushStatsSource;

/**
 * Handles MiPush callbacks. It keeps the latest command results in fields, reports display and
 * click stats, and hands pass-through payloads to a PushMessageStore.
 */
public class MiPushMessageReceiver extends PushMessageReceiverBase {
    /**
     * Subdirectory name given to each PushMessageStore built for pass-through payloads.
     */
    private static final String PUSH_MESSAGES_DIR_NAME = "mipush_messages";
    private static final String TAG = "MiPushMessageReceiver";
    /**
     * These fields hold the latest values confirmed by successful command results. Each is
     * overwritten by the next success of its command and left unchanged on failure.
     */
    private String mAccount;
    private String mAlias;
    private String mEndTime;
    /**
     * Replaced by a new store on every pass-through message rather than reused.
     */
    private PushMessageStore mMessageParser;
    private String mRegId;
    private String mStartTime;
    private String mTopic;

    @Override
    public void onCommandResult(Context context, MiPushCommandResult message) {
        String command = message.command;
        List<String> arguments = message.arguments;
        // Missing arguments become null, so a success with a short list stores null. For example,
        // an "accept-time" result with arguments ["08:00"] sets mStartTime and leaves mEndTime
        // null.
        String firstArgument = (arguments == null || arguments.size() <= 0) ? null : arguments.get(0);
        String secondArgument = (arguments == null || arguments.size() <= 1) ? null : arguments.get(1);
        // A result code of 0 counts as success in every branch; any other code leaves the stored
        // fields as they were.
        if ("register".equals(command)) {
            if (message.resultCode == 0) {
                this.mRegId = firstArgument;
                String detail = context.getString(R.string.detail_register);
            } else {
                String info = context.getString(R.string.register_error);
            }
        } else if ("set-alias".equals(command)) {
            if (message.resultCode == 0) {
                this.mAlias = firstArgument;
                String detail2 = context.getString(R.string.detail_set_alias, this.mAlias);
            } else {
                String info2 = context.getString(R.string.set_alias_error, message.reason);
            }
        } else if ("unset-alias".equals(command)) {
            if (message.resultCode == 0) {
                // On success the returned argument is still stored in mAlias, just as for
                // set-alias.
                this.mAlias = firstArgument;
                String detail3 = context.getString(R.string.detail_unset_alias, this.mAlias);
            } else {
                String info3 = context.getString(R.string.unset_alias_error, message.reason);
            }
        } else if ("set-account".equals(command)) {
            if (message.resultCode == 0) {
                this.mAccount = firstArgument;
                String detail4 = context.getString(R.string.detail_set_account, this.mAccount);
            } else {
                String info4 = context.getString(R.string.set_account_error, message.reason);
            }
        } else if ("unset-account".equals(command)) {
            if (message.resultCode == 0) {
                this.mAccount = firstArgument;
                String detail5 = context.getString(R.string.detail_unset_account, this.mAccount);
            } else {
                String info5 = context.getString(R.string.unset_account_error, message.reason);
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.resultCode == 0) {
                this.mTopic = firstArgument;
                String detail6 = context.getString(R.string.detail_subscribe_topic, this.mTopic);
                // The topic goes to the service as the "mipushservice.extra.TOPIC" extra, where it
                // is looked up in TopicManager.values to find the key it came from.
                String topic = this.mTopic;
                if (MiPushManager.isAvailable()) {
                    MiPushManager manager = MiPushManager.getInstance();
                    Intent intent = new Intent(manager.context, MiPushService.class);
                    intent.setAction("com.opera.android.pushsdk.action.internal.TOPIC_UPDATED");
                    intent.putExtra("mipushservice.extra.TOPIC", topic);
                    // Any exception from starting the service is printed and swallowed, so the
                    // callback still returns normally.
                    try {
                        SystemUtil.startServiceCompat(manager.context, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String info6 = context.getString(R.string.subscribe_topic_error, message.reason);
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.resultCode == 0) {
                this.mTopic = firstArgument;
                String detail7 = context.getString(R.string.detail_unsubscribe_topic, this.mTopic);
            } else {
                String info7 = context.getString(R.string.unsubscribe_topic_error, message.reason);
            }
        } else if ("accept-time".equals(command)) {
            if (message.resultCode == 0) {
                // The first two arguments are stored, in that order, as the start and end of the
                // accepted time window.
                this.mStartTime = firstArgument;
                this.mEndTime = secondArgument;
                String detail8 = context.getString(R.string.detail_set_accept_time, this.mStartTime, this.mEndTime);
            } else {
                String info8 = context.getString(R.string.set_accept_time_error, message.reason);
            }
        } else {
            // An unknown command only reads the reason; no field changes.
            String info9 = message.reason;
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, PushMessage message) {
        // Only a DISPLAY stat is reported; the message itself is not read.
        DrarinoStatsReporter.report(new PushStatsEvent(PushStatsSource.MIPUSH, PushStatsAction.DISPLAY));
    }

    @Override
    public void onNotificationMessageClicked(Context context, PushMessage message) {
        DrarinoStatsReporter.report(new PushStatsEvent(PushStatsSource.MIPUSH, PushStatsAction.CLICKED));
    }

    @Override
    public void onReceivePassThroughMessage(Context context, PushMessage message) {
        String content = message.content;
        // The content goes to updateConfig first, then showNotifications and applyConfig run on
        // the same store, in that order.
        this.mMessageParser = new PushMessageStore(context, PUSH_MESSAGES_DIR_NAME);
        this.mMessageParser.updateConfig(content);
        this.mMessageParser.showNotifications();
        this.mMessageParser.applyConfig();
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandResult message) {
        String command = message.command;
        List<String> arguments = message.arguments;
        String firstArgument = (arguments == null || arguments.size() <= 0) ? null : arguments.get(0);
        if ("register".equals(command)) {
            if (message.resultCode == 0) {
                this.mRegId = firstArgument;
                String detail = context.getString(R.string.detail_register);
                // The service handles REGISTER_SUCCESSFUL even before TopicManager has started.
                // The return then skips the failure path below.
                if (MiPushManager.isAvailable()) {
                    MiPushManager manager = MiPushManager.getInstance();
                    Intent intent = new Intent(manager.context, MiPushService.class);
                    intent.setAction("com.opera.android.pushsdk.action.internal.REGISTER_SUCCESSFUL");
                    try {
                        SystemUtil.startServiceCompat(manager.context, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            // This point is reached only for a "register" command with a non-zero result code.
            String info = context.getString(R.string.register_error);
            // Registration failed: try again after a delay
            if (MiPushManager.isAvailable()) {
                MiPushManager manager = MiPushManager.getInstance();
                manager.handler.postDelayed(new MiPushRetryTask(manager), MiPushManager.RETRY_DELAY);
            }
            return;
        }
        // Results for any other command only read the reason.
        String info2 = message.reason;
    }
}
