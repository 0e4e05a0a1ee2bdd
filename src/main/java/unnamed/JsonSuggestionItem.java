/*
 * Base for suggestions backed by one JSON object. The constructor parses the string once, and
 * subclasses read fields by key through getJsonString, which yields an empty string when parsing
 * failed or the key is missing.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonSuggestionItem extends Suggestion {

    private JSONObject json;
    private int priority = 0;

    public JsonSuggestionItem(String data, int priority) {
        super(false);
        // The priority is set only after a successful parse, so invalid JSON leaves the score at 0
        // and every field empty.
        try {
            json = new JSONObject(data);
            this.priority = priority;
        } catch (JSONException e) {
        }
    }

    @Override
    public String getTitle() {
        return getJsonString("title");
    }

    @Override
    public String getUrl() {
        return getJsonString("link");
    }

    @Override
    public int getScoreValue() {
        return priority;
    }

    protected String getJsonString(String key) {
        String r = "";
        try {
            if (json != null) {
                r = json.getString(key);
            }
        } catch (JSONException e) {
        }
        return r;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    public String getFrom() {
        return getJsonString("from");
    }
}
