/*
 * Statistics event recommend_card carrying a channel name and caller-defined integer type and
 * action codes, written to JSON as given.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendCardEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private String channel;
    private int type;
    private int action;

    public RecommendCardEvent(String channel, int type, int action) {
        super("recommend_card");
        this.channel = channel;
        this.type = type;
        this.action = action;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("channel", channel);
            obj.put("type", type);
            obj.put("action", action);

            return obj;
        } catch (JSONException e) {}

        // Null when a put throws JSONException.
        return null;
    }
}
