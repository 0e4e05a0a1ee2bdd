/*
 * Converts between a JSONObject and a NovelItem. serialize parses through
 * Novel17kDataItem.fromJsonString and wraps the result with NovelItem.wrap. deserialize rebuilds
 * JSON from the raw item's getSourceName() string, or returns null if that string is empty or
 * invalid.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.novel17k.Novel17kDataItem;

import org.json.JSONException;
import org.json.JSONObject;

public class Novel17kSerializer implements NewsSerializer {
    @Override
    public NewsSourceItem serialize(Object o) {
        return parseItem((JSONObject) o);
    }

    @Override
    public Object deserialize(NewsSourceItem item) {
        return toJsonObject(item);
    }

    /**
     * Only JSONException is mapped to null; any other exception propagates.
     */
    public NewsSourceItem parseItem(JSONObject jsonObject) {
        try {
            return NovelItem.wrap(Novel17kDataItem.fromJsonString(jsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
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
