/*
 * Counts "history_view_more" actions per channel. Unlike the base event, it is timeless, so its
 * JSON has no "time" key. matches compares both the id and the channel, and getAggregateKey
 * returns "count", the field that holds the number of views.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * channel: 频道名
 * </pre>
 */
public class HistoryViewMoreEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private final String channel;
    private int count;

    public HistoryViewMoreEvent(String channel) {
        // A single view counts as 1.
        this(1, channel);
    }

    public HistoryViewMoreEvent(int count, String channel) {
        super("history_view_more");
        this.count = count;
        this.channel = channel;
    }

    @Override
    public boolean matches(JSONObject rawEvent) {
        // An event must match both the id and the channel, so events with the same id but
        // different channels are told apart.
        return rawEvent.optString("id", "").equals(getEventId()) &&
                rawEvent.optString("channel", "").equals(channel);
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            rawEvent.put("count", count);
            rawEvent.put("channel", channel);
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean isTimeless() {
        return true;
    }

    @Override
    public String getAggregateKey() {
        return "count";
    }
}
