/*
 * Records a change of default search engine as a "search_default_change" stats event. It writes
 * the previous and new engine names under "cur_engine" and "new_engine" next to the base id and
 * time; a JSONException makes toJson return null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDefaultChangeEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private String currentEngine;
    private String newEngine;

    public SearchDefaultChangeEvent(String currentEngine, String newEngine) {
        super("search_default_change");

        this.currentEngine = currentEngine;
        this.newEngine = newEngine;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            rawEvent.put("cur_engine", currentEngine);
            rawEvent.put("new_engine", newEngine);
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }
}
