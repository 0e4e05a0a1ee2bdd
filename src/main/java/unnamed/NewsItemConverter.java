/*
 * Turns JSONObject records into NewsSourceItem wrappers by reading each record's text as a
 * UcNewsItem and passing it to NewsFlowItem.wrap. The reverse direction reparses the wrapped
 * item's getSourceName string into a fresh JSONObject. serialize and deserialize only forward to
 * parseItem and toJsonObject.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItemConverter implements NewsSerializer {
    @Override
    public NewsSourceItem serialize(Object in) {
        // The cast happens outside any try, so a non-JSONObject argument throws ClassCastException
        // to the caller.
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
            // Parsed as UcNewsItem. A null result, null json or any exception all yield null.
            UcNewsItem item = parseNewsItem(json);
            if (item != null) {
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
        if (!TextUtils.isEmpty(originData)) {
            try {
                // A JSONException is printed and swallowed here, so malformed text returns null
                // just as empty text does.
                json = new JSONObject(originData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    private UcNewsItem parseNewsItem(JSONObject json) throws JSONException {
        // The object is converted back to its string form because parseJson takes text, not a
        // JSONObject.
        UcNewsItem item = UcNewsItem.parseJson(json.toString());
        return item;
    }

    private NewsSourceItem wrapItem(NewsItem item) {
        return NewsFlowItem.wrap(item);
    }
}
