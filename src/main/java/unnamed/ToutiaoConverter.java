/*
 * Maps Toutiao items between JSONObject and NewsEntry. parse turns the object back into text,
 * reads it with ToutiaoNewsItem.fromJson6 and hands the item to NewsEntryMapper. serialize ignores
 * the entry's fields and parses the JSON string held in the entry's detail.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.toutiao.ToutiaoNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ToutiaoConverter implements ItemConverter {
    public ToutiaoConverter() {

    }

    @Override
    public NewsEntry parse(Object object) {
        // The cast is not inside parseJson's try, so an argument that is not a JSONObject throws
        // ClassCastException to the caller.
        return parseJson(((JSONObject)object));
    }

    @Override
    public Object serialize(NewsEntry record) {
        return toJson(record);
    }

    private ToutiaoNewsItem parseItem(JSONObject json) throws JSONException {
        return ToutiaoNewsItem.fromJson6(json.toString());
    }

    private NewsEntry toRecord(NewsItem item) {
        return NewsEntryMapper.fromNewsItem(item);
    }

    public NewsEntry parseJson(JSONObject json) {
        // Left null when parseItem gives null, or when any step in the try block throws.
        NewsEntry feedCard = null;
        try {
            ToutiaoNewsItem item = parseItem(json);
            if (item != null) {
                feedCard = toRecord(item);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return feedCard;
    }

    public JSONObject toJson(NewsEntry record) {
        NewsEntryDetail newsEntryDetail = record.getDetail();
        String json = newsEntryDetail.getJson();
        // Null and "" both serialize to null. Calling this with a null record or detail throws
        // before the check.
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Null when the stored text cannot be parsed as a JSON object.
            return jsonObject;
        }
    }
}
