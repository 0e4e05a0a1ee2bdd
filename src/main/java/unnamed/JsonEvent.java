package unnamed;

import org.json.JSONObject;

public class JsonEvent {

    public final JSONObject json;

    public JsonEvent(JSONObject json) {
        this.json = json;
    }
}
