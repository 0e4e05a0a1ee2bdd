/*
 * Parses a JSONObject through UcNewsItem.parseJson and wraps a non-null result with
 * NewsFlowItem.wrap. It also turns a NewsSourceItem back into JSON from its raw item's
 * getSourceName() string. The two private helpers split the parse and wrap steps, and parseItem
 * chains them.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class DrarinoNewsSerializer implements NewsSerializer {
    public DrarinoNewsSerializer() {

    }

    @Override
    public NewsSourceItem serialize(Object jsonObject) {
        return parseItem((JSONObject) jsonObject);
    }

    @Override
    public Object deserialize(NewsSourceItem newsItem) {
        return toJsonObject(newsItem);
    }

    private UcNewsItem toUcNewsItem(JSONObject jsonObject) throws JSONException {
        return UcNewsItem.parseJson(jsonObject.toString());
    }

    private NewsSourceItem wrapItem(NewsItem newsItem) {
        return NewsFlowItem.wrap(newsItem);
    }

    /**
     * Catches every exception. A parse failure, a null parsed item and a null argument all end in
     * a null result.
     */
    public NewsSourceItem parseItem(JSONObject jsonObject) {
        try {
            UcNewsItem ucNewsItem = toUcNewsItem(jsonObject);
            if (ucNewsItem != null) {
                return wrapItem(ucNewsItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for an empty source string or invalid JSON.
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
