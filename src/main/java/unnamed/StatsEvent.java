package unnamed;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A serializable stats event, also used on its own for a plain id. Subclasses extend toJson with their own fields on top of
 * "id" and "time".
 */
public class StatsEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String eventId;
    private final long timestamp;

    public StatsEvent(String eventId) {
        this.eventId = eventId;
        // The time is fixed when the event is built, not when it is serialized.
        this.timestamp = System.currentTimeMillis();
    }

    public String getEventId() {
        return eventId;
    }

    public boolean matches(JSONObject rawEvent) {
        // A record without an "id" compares as an empty string.
        return rawEvent.optString("id", "").equals(eventId);
    }

    public boolean isTimeless() {
        return false;
    }

    public String getAggregateKey() {
        return null;
    }

    public JSONObject toJson() {
        // Override this in child classes
        try {
            JSONObject rawEvent = new JSONObject();
            rawEvent.put("id", eventId);
            // Timeless events carry no "time" field.
            if (!isTimeless()) {
                rawEvent.put("time", timestamp);
            }
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }
}
