/*
 * Builds an "alive" stats event carrying two caller-supplied integers, which toJson writes as
 * "act" and "trigger" next to the base "id" and "time"; a JSONException makes toJson return null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class AliveEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private int action;
    private int trigger;

    public AliveEvent(int action, int trigger) {
        super("alive");

        this.action = action;
        this.trigger = trigger;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            rawEvent.put("act", action);
            rawEvent.put("trigger", trigger);
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }
}
