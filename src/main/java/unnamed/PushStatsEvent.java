package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One display or click of a notification that a push SDK delivered.
 */
public class PushStatsEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private final PushStatsSource source;
    private final PushStatsAction action;

    public PushStatsEvent(PushStatsSource source, PushStatsAction action) {
        super("push_stats");
        this.source = source;
        this.action = action;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("source", source.value);
            obj.put("action", action.value);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }
}
