/*
 * Tracks whether the feedback server has replies that the user has not seen or not read.
 * latestTimestamp holds the newest reply time known from the server. It is compared with two
 * persisted marks: "userFeedbackTimestamp", moved when feedback is shown, and
 * "newUserFeedbackTimestamp", moved when the menu opens. A successful fetch raises latestTimestamp
 * and posts UserFeedbackReplyStatusChangedEvent. EventHandler advances the marks on the menu and
 * feedback events and posts the same event.
 */
package com.opera.android.utilities;

import com.opera.android.EventDispatcher;
import com.opera.android.feedback.ShowFeedbackEvent;
import com.opera.android.settings.PersistentSettingManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MenuOpenEvent;
import unnamed.Subscribe;
import com.loopj.android.http.JsonHttpResponseHandler;

public final class UserFeedbackUtils {

    public static class UserFeedbackReplyStatusChangedEvent {}

    static {
        // Registered once at class initialization, so the handler only receives events after the
        // class has been loaded.
        EventDispatcher.register(new EventHandler());
    }

    private static void notifyReplyStatusChanged() {
        EventDispatcher.post(new UserFeedbackReplyStatusChangedEvent());
    }

    /**
     * Starts at the larger persisted mark, so after a restart nothing counts as new until the
     * server reports something later.
     */
    private static int latestTimestamp;
    static {
        latestTimestamp = getLatestStoredTimestamp();
    }

    public static void fetchLatestReplyTime() {
        requestLatestReplyTime(new UserFeedbackTimestampHandler());
    }

    public static void requestLatestReplyTime(UserFeedbackTimestampHandler handler){
        // If encoding fails, the raw uid is sent as is.
        String uid = DeviceInfoUtils.getUid(SystemUtil.getContext());
        try {
            uid = URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            OpLog.warn("UserFeedbackUtils", "UnsupportedEncodingException:" + e);
        }
        HttpRequester.getCached("http://feedback.example/feedback/lastestRepliedTime?uid=" + uid, handler, true);
    }
    public static class UserFeedbackTimestampHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                final int timestamp = response.getInt("timestamp");
                // Compared with the read mark. With read at 100, a reply at 150 raises
                // latestTimestamp and notifies, while 90 is ignored. A missing "timestamp" key is
                // swallowed as JSONException.
                if (timestamp > getStoredTimestamp()) {
                    latestTimestamp = timestamp;
                    onTimestampUpdated(timestamp);
                }
            } catch (JSONException e) {}
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable exception, JSONObject response) {}

        /**
         * An override that skips super posts no status event.
         */
        protected void onTimestampUpdated(int timestamp) {
            notifyReplyStatusChanged();
        }
    }

    public static boolean hasUnreadFeedback() {
        return latestTimestamp > getStoredTimestamp();
    }

    public static boolean hasUnseenUserFeedback() {
        return latestTimestamp > getLatestStoredTimestamp();
    }

    private static int getStoredTimestamp() {
        return PersistentSettingManager.getInt("userFeedbackTimestamp", 0);
    }

    private static int getLatestStoredTimestamp() {
        // The max lets a read reply also count as seen.
        return Math.max(getStoredTimestamp(), PersistentSettingManager.getInt("newUserFeedbackTimestamp", 0));
    }

    static class EventHandler {

        private EventHandler() {}

        @Subscribe
        public void onReplyEvent(MenuOpenEvent event) {
            if (hasUnseenUserFeedback()) {
                // Only the seen mark moves, so hasUnseenUserFeedback turns false while
                // hasUnreadFeedback stays true.
                PersistentSettingManager.persistInt("newUserFeedbackTimestamp", latestTimestamp);
                notifyReplyStatusChanged();
            }
        }

        @Subscribe
        public void onShowFeedback(final ShowFeedbackEvent event) {
            if (hasUnreadFeedback()) {
                // Both marks move, so neither check reports this reply again.
                PersistentSettingManager.persistInt("userFeedbackTimestamp", latestTimestamp);
                PersistentSettingManager.persistInt("newUserFeedbackTimestamp", latestTimestamp);
                notifyReplyStatusChanged();
            }
        }
    }
}
