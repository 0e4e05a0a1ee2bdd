/*
 * Converts between a JSONObject and a DrarinoJokeItem. serialize parses the JSON text with
 * JokeItem2.parse4 and wraps it. deserialize rebuilds JSON from the raw item's getSourceName()
 * string, or returns null if that string is empty or invalid.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DrarinoJokeSerializer implements NewsSerializer {
    public DrarinoJokeSerializer() {

    }

    @Override
    public NewsSourceItem serialize(Object item) {
        return parseItem((JSONObject) item);
    }

    @Override
    public Object deserialize(NewsSourceItem item) {
        return toJsonObject(item);
    }

    /**
     * No try block here, so any exception from parse4, or from a null argument, reaches the
     * caller.
     */
    public NewsSourceItem parseItem(JSONObject jsonObject) {

        JokeItem2 jokeItem2 = JokeItem2.parse4(jsonObject.toString());
        return new DrarinoJokeItem(jokeItem2);
    }

    public JSONObject toJsonObject(NewsSourceItem sourceItem) {
        String sourceData = sourceItem.getRawItem().getSourceName();
        if (!TextUtils.isEmpty(sourceData)) {
            try {
                return new JSONObject(sourceData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
