/*
 * Converts between a JSONObject and a NewsSourceItem. serialize hands the JSON text to
 * BaiduNewsItem.parse and wraps the result with NewsFlowItem.wrap. deserialize rebuilds a
 * JSONObject from the raw item's getSourceName() string.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.baidu.BaiduNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduNewsSerializer implements NewsSerializer {
    @Override
    public NewsSourceItem serialize(Object o) {
        return parseItem((JSONObject) o);
    }

    @Override
    public Object deserialize(NewsSourceItem item) {
        return toJsonObject(item);
    }

    /**
     * Any exception is printed and turned into a null result, including the NullPointerException
     * from a null jsonObject or one thrown while wrap picks a layout.
     */
    public NewsSourceItem parseItem(JSONObject jsonObject) {
        try {
            BaiduNewsItem baiduNewsItem = BaiduNewsItem.parse(jsonObject.toString());
            return NewsFlowItem.wrap(baiduNewsItem);
        } catch (Exception e) {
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
