/*
 * Converts JSONObject records into NewsSourceItem wrappers by parsing each record's text with
 * ToutiaoNewsItem.fromJson6 and wrapping it through NewsFlowItem.wrap. toJsonObject goes the other
 * way, reparsing the wrapped item's getSourceName string into a JSONObject. serialize and
 * deserialize delegate to these two methods.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.toutiao.ToutiaoNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ToutiaoNewsItemConverter implements NewsSerializer {
    @Override
    public NewsSourceItem serialize(Object in) {
        // The cast is not guarded, so any non-JSONObject input throws ClassCastException out of
        // serialize.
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
            ToutiaoNewsItem item = parseNewsItem(json);
            if (item != null) {
                // This runs only for a non-null parse result; a null result, or any exception
                // including one from a null json, returns null.
                return wrapItem(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSONObject toJsonObject(NewsSourceItem item) {
        JSONObject json = null;

        String originData = item.getRawItem().getSourceName();
        // Null or empty text skips parsing and returns null.
        if (!TextUtils.isEmpty(originData)) {
            try {
                json = new JSONObject(originData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    private ToutiaoNewsItem parseNewsItem(JSONObject json) throws JSONException {
        ToutiaoNewsItem item = ToutiaoNewsItem.fromJson6(json.toString());
        return item;
    }

    private NewsSourceItem wrapItem(NewsItem item) {
        return NewsFlowItem.wrap(item);
    }
}
