/*
 * Statistics event add_shortcut that carries one name string and writes it under the "name" key on
 * top of the base JSON fields.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class AddShortcutEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private String name;
    public AddShortcutEvent(String name) {
        super("add_shortcut");
        this.name = name;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("name", this.name);
            return obj;
        } catch (JSONException e) {}

        // Returned when building the object throws JSONException, so callers must handle a null
        // result.
        return null;

    }
}
