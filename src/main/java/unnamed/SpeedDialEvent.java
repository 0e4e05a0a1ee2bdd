/*
 * Statistics event spdl recording a speed dial entry's name and URL and whether it was added,
 * removed, moved or clicked, with the action written as code 1 to 4.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedDialEvent extends StatsEvent{
    private static final long serialVersionUID = 1L;
    private String name;
    private String url;
    private SpeedDialAction action;

    public enum SpeedDialAction {
        ACTION_ADD (1),
        ACTION_REMOVE (2),
        ACTION_MOVE (3),
        ACTION_CLICK (4);

        int value;

        private SpeedDialAction(int value) {
            this.value = value;
        }
    }

    public SpeedDialEvent(String name, String url, SpeedDialAction action) {
        super("spdl");

        this.name = name;
        this.url = url;
        this.action = action;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("name", name);
            obj.put("url", url);
            // action must be non-null, because its value is read directly and only JSONException
            // is caught.
            obj.put("action", action.value);

            return obj;
        } catch (JSONException e) {}

        // Null when a put throws JSONException.
        return null;
    }
}
