/*
 * Creates a "display_message" stats event that records where a message was shown together with two
 * counts. toJson adds "position", "push_count" and "preload_news_count" to the base id and time
 * object. All fields are final and set once in the constructor.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Title: 新闻显示
 * position: 锁屏1 ，通知栏2
 * </pre>
 */
public class DisplayMessageEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private final DisplayPosition position;
    private final int pushCount;
    private final int preloadNewsCount;

    public DisplayMessageEvent(DisplayPosition position, int pushCount, int preloadNewsCount) {
        super("display_message");
        this.position = position;
        this.pushCount = pushCount;
        this.preloadNewsCount = preloadNewsCount;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            // The position is written as its integer code, SCREEN_LOCK as 1 and NOTIFICATION as 2.
            rawEvent.put("position", position.mValue);
            rawEvent.put("push_count", pushCount);
            rawEvent.put("preload_news_count", preloadNewsCount);
            return rawEvent;
        } catch (JSONException e) {
            // Any JSONException discards the event by returning null.
            return null;
        }
    }

    public enum DisplayPosition {

        SCREEN_LOCK(1), NOTIFICATION(2);

        int mValue;

        DisplayPosition(int value) {
            mValue = value;
        }
    }
}
