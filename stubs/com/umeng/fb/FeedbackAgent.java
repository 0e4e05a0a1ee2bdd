/*
 * Stand-in for the Umeng feedback SDK, which no registry serves: the user's feedback conversation
 * and contact, kept on the device (there is no feedback server behind it).
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
    private static final Conversation DEFAULT_CONVERSATION = new Conversation();
    private static UserInfo userInfo;

    public FeedbackAgent(Context context) {
    }

    public Conversation getDefaultConversation() {
        return DEFAULT_CONVERSATION;
    }

    public UserInfo getUserInfo() {
        synchronized (FeedbackAgent.class) {
            return userInfo;
        }
    }

    public void setUserInfo(UserInfo info) {
        synchronized (FeedbackAgent.class) {
            userInfo = info;
        }
    }
}
