/*
 * Syncs the user's default feedback conversation with the Umeng feedback service. When developer
 * replies arrive, it shows a notification with the text of the first reply. Tapping the
 * notification opens the main activity through a view intent tagged as a Umeng feedback launch.
 */
package com.opera.android.feedback;

import android.content.Context;
import android.content.Intent;

import com.opera.android.IntentResolver;
import com.opera.android.OperaMainActivity;
import com.opera.android.pushednotification.NotificationHandler;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;

import java.util.List;

public class UmengFeedbackAgent {
    public static void syncConversation() {
        // The main activity is used as the Context for the feedback agent.
        Context context = SystemUtil.getMainActivity();

        FeedbackAgent agent = new FeedbackAgent(context);
        Conversation conversation = agent.getDefaultConversation();
        conversation.sync(new Conversation.SyncListener() {
            @Override
            public void onSendUserReply(List replies) {

            }

            @Override
            public void onReceiveDevReply(List replies) {
                // Only the first reply is shown, even when several arrive at once.
                if (replies != null && !replies.isEmpty()) {
                    Context context = SystemUtil.getApplicationContext();
                    final String ticker = context.getResources().getString(R.string.umeng_fb_notification_ticker_text);
                    showNotification(ticker, ((DevReply) replies.get(0)).getContent());
                }
            }
        });
    }

    static void showNotification(String ticker, String content) {
        Context cxt = SystemUtil.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, null, cxt, OperaMainActivity.class);
        // The UMENG_FEEDBACK type is stored on the intent through IntentResolver before it is
        // attached to the notification.
        IntentResolver.putIntentType(intent, IntentResolver.DrarinoIntentType.UMENG_FEEDBACK);
        NotificationHandler.showNotification(cxt, ticker, content, intent);
    }
}
