/*
 * Converts between a JSONObject and a NewsSourceItem. The JSON text goes to
 * DrarinoMeituAlbumItem.parse, whose result is returned directly with no NewsFlowItem wrapper.
 * deserialize rebuilds JSON from the raw item's getSourceName() string.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.meitu.DrarinoMeituAlbumItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MeituAlbumSerializer implements NewsSerializer {
    @Override
    public NewsSourceItem serialize(Object o) {
        return parseItem((JSONObject) o);
    }

    @Override
    public Object deserialize(NewsSourceItem item) {
        return toJsonObject(item);
    }

    /**
     * A JSONException becomes null; other exceptions propagate.
     */
    public NewsSourceItem parseItem(JSONObject jsonObject) {
        try {
            return DrarinoMeituAlbumItem.parse(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the source string is empty or cannot be parsed.
     */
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
