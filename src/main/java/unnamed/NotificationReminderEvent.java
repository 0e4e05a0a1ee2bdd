/*
 * Statistics event notif_reminder recording which kind of reminder message was involved and
 * whether its notification was displayed, clicked or canceled, serialized as the two numeric
 * codes.
 */
package unnamed;

import com.opera.android.messages.MessagesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReminderEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private ReminderMessageType type;
    private ReminderAction action;

    public enum ReminderMessageType {
        CNM (1),
        PRELOAD_NEWS (2),
        WAKEUP (3),
        /**
         * fromMsgType never produces MIPUSH, so this code only appears when a caller passes it in
         * directly.
         */
        MIPUSH (4);

        int mValue;
        private ReminderMessageType(int value) {
            mValue = value;
        }

        /**
         * PRELOAD_NEWS_MSG, CNM_PUSH_MSG and WAKEUP_MSG map to their counterparts, and any other
         * source falls back to CNM.
         */
        public static ReminderMessageType fromMsgType(MessagesManager.MessageSource type) {
            switch (type) {
                case PRELOAD_NEWS_MSG:
                    return ReminderMessageType.PRELOAD_NEWS;
                case CNM_PUSH_MSG:
                    return ReminderMessageType.CNM;
                case WAKEUP_MSG:
                    return ReminderMessageType.WAKEUP;
            }

            return ReminderMessageType.CNM;
        }
    }

    /**
     * DISPLAY, CLICKED and CANCELED are written as 1, 2 and 3 under "action".
     */
    public enum ReminderAction {
        DISPLAY(1),
        CLICKED(2),
        CANCELED(3);

        int mValue;

        private ReminderAction(int value) {
            mValue = value;
        }
    }

    public NotificationReminderEvent(ReminderMessageType type, ReminderAction action) {
        super("notif_reminder");
        this.type = type;
        this.action = action;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("type", this.type.mValue);
            obj.put("action", this.action.mValue);
            return obj;
        } catch (JSONException e) {}

        // Null when a put throws JSONException.
        return null;
    }
}
