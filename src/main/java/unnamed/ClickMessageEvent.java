/*
 * Statistics event click_message recording which kind of message was clicked, where it was clicked
 * (lock screen or notification) and its URL; toJson adds both enums' numeric codes and the URL to
 * the base fields.
 */
package unnamed;

import com.opera.android.messages.MessagesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickMessageEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    /**
     * The codes 1 and 2 are the values written under "position".
     */
    public enum ClickPosition {
        SCREENLOCK (1),
        NOTIFICATION (2);

        int mValue;
        private ClickPosition(int value) {
            mValue = value;
        }
    }

    public enum ClickMessageType {
        CNM (1),
        PRELOAD_NEWS (2);

        int mValue;
        private ClickMessageType(int value) {
            mValue = value;
        }

        /**
         * Maps a message source to a click type: PRELOAD_NEWS_MSG gives PRELOAD_NEWS, and every
         * other source, including ones not listed here, falls back to CNM.
         */
        public static ClickMessageType fromMsgType(MessagesManager.MessageSource type) {
            switch (type) {
                case PRELOAD_NEWS_MSG:
                    return ClickMessageType.PRELOAD_NEWS;
                case CNM_PUSH_MSG:
                    return ClickMessageType.CNM;

            }
            return ClickMessageType.CNM;
        }
    }

    private final ClickMessageType messageType;
    private final ClickPosition position;
    private final String url;

    public ClickMessageEvent(ClickMessageType messageType, ClickPosition position, String url) {
        super("click_message");
        this.messageType = messageType;
        this.position = position;
        this.url = url;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("type", messageType.mValue);
            obj.put("position", position.mValue);
            obj.put("url", url);
            return obj;
        } catch (JSONException e) {}

        // Null when any put throws JSONException.
        return null;
    }
}
