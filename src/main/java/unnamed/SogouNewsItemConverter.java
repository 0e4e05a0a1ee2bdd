/*
 * Converts JSONObject records into NewsSourceItem wrappers through SogouNewsItem.fromJson4 and
 * NewsFlowItem.wrap. It rebuilds a JSONObject from the wrapped item's getSourceName string, and
 * serialize and deserialize delegate to these two steps.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.sogou.SogouNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SogouNewsItemConverter implements NewsSerializer {
    @Override
    public NewsSourceItem serialize(Object in) {
        // A non-JSONObject input throws ClassCastException to the caller, because the cast is
        // outside the try.
        JSONObject json = (JSONObject) in;
        return parseItem(json);
    }

    @Override
    public Object deserialize(NewsSourceItem in) {
        JSONObject json = toJsonObject(in);
        return json;
    }

    public NewsSourceItem parseItem(JSONObject json) {
        try {
            // Whatever fromJson4 returns is handed straight to wrap without a null check, so only
            // an exception leads to the null return below.
            return NewsFlowItem.wrap(SogouNewsItem.fromJson4(json.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSONObject toJsonObject(NewsSourceItem item) {
        JSONObject json = null;

        String originData = item.getRawItem().getSourceName();
        if (!TextUtils.isEmpty(originData)) {
            try {
                json = new JSONObject(originData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return json;
    }
}
