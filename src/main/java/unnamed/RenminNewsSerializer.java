/*
 * Converts between a JSONObject and a NewsSourceItem. serialize parses via
 * RenminNewsItem.fromJson2 and wraps the result with NewsFlowItem.wrap. deserialize rebuilds JSON
 * from the raw item's getSourceName() string.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.renmin.RenminNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class RenminNewsSerializer implements NewsSerializer {

    @Override
    public NewsSourceItem serialize(Object jsonObject) {
        return parseItem((JSONObject) jsonObject);
    }

    @Override
    public Object deserialize(NewsSourceItem newsItem) {
        return toJsonObject(newsItem);
    }

    /**
     * Any exception is printed and mapped to null, including one thrown while wrap picks a layout.
     */
    public NewsSourceItem parseItem(JSONObject jsonObject) {
        try {
            RenminNewsItem renminNewsItem = RenminNewsItem.fromJson2(jsonObject.toString());

            return NewsFlowItem.wrap(renminNewsItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the source string is empty or not valid JSON.
     */
    public JSONObject toJsonObject(NewsSourceItem newsItem) {
        String sourceData = newsItem.getRawItem().getSourceName();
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
