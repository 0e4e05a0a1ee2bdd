/*
 * Parses a JSONObject into a DrarinoNewsItem wrapped by NewsFlowItem.wrap. It also turns a
 * NewsSourceItem back into a JSONObject from its raw item's getSourceName() string.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.drarino.DrarinoNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class DrarinoNewsItemSerializer implements NewsSerializer {
    public DrarinoNewsItemSerializer() {
    }

    @Override
    public NewsSourceItem serialize(Object o) {
        return parseItem((JSONObject) o);
    }

    @Override
    public Object deserialize(NewsSourceItem item) {
        return toJsonObject(item);
    }

    /**
     * Only JSONException is caught and mapped to null. Other exceptions reach the caller, such as
     * the NullPointerException from a null argument.
     */
    public NewsSourceItem parseItem(JSONObject jsonObject) {
        try {
            return NewsFlowItem.wrap(DrarinoNewsItem.fromJsonString(jsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the source string is null, empty or not valid JSON.
     */
    public JSONObject toJsonObject(NewsSourceItem sourceItem) {
        String sourceName = sourceItem.getRawItem().getSourceName();
        if (!TextUtils.isEmpty(sourceName)) {
            try {
                return new JSONObject(sourceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
