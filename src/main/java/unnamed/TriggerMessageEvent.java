/*
 * Statistics event trigger_message recording where messages were surfaced, on the lock screen or
 * in a notification, with counts of push messages and preloaded news.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerMessageEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    public enum TriggerPosition {
        SCREEN_LOCK (1),
        NOTIFICATION (2);

        int mValue;

        private TriggerPosition(int value) {
            mValue = value;
        }
    }

    private final TriggerPosition position;
    private final int preloadNewsCount;
    private final int pushCount;

    /**
     * pushCount comes before preloadNewsCount; both are ints, so swapping the arguments swaps the
     * two reported counts without any error.
     */
    public TriggerMessageEvent(TriggerPosition position, int pushCount, int preloadNewsCount) {
        super("trigger_message");
        this.position = position;
        this.pushCount = pushCount;
        this.preloadNewsCount = preloadNewsCount;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("position", position.mValue);
            obj.put("push_count", pushCount);
            obj.put("preload_news_count", preloadNewsCount);

            return obj;
        } catch (JSONException e) {}

        // Null when a put throws JSONException.
        return null;
    }
}
