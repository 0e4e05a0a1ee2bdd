/*
 * Stand-in for the Umeng feedback SDK: a feedback conversation. User replies are added locally;
 * a sync hands the listener the replies sent since the last sync, and no developer replies, as no
 * feedback server answers here.
 */
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final List<Reply> replies = new ArrayList<Reply>();
    private final List<Reply> unsent = new ArrayList<Reply>();

    public synchronized List<Reply> getReplyList() {
        return replies;
    }

    public synchronized void addUserReply(String content) {
        Reply reply = new Reply(content, System.currentTimeMillis());
        replies.add(reply);
        unsent.add(reply);
    }

    public void sync(SyncListener listener) {
        List<Reply> sent;
        synchronized (this) {
            sent = new ArrayList<Reply>(unsent);
            unsent.clear();
        }
        if (listener != null) {
            listener.onSendUserReply(sent);
            listener.onReceiveDevReply(new ArrayList<Reply>());
        }
    }

    public interface SyncListener {
        void onSendUserReply(List<Reply> replies);

        void onReceiveDevReply(List<Reply> replies);
    }
}
