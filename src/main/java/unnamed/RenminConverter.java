/*
 * Maps Renmin items between JSONObject and NewsEntry. parse rereads the object's text with
 * RenminNewsItem.fromJson2 and maps the result through NewsEntryMapper. serialize returns the JSON
 * text saved in the entry's detail, parsed into a JSONObject.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.renmin.RenminNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class RenminConverter implements ItemConverter {
    @Override
    public NewsEntry parse(Object object) {
        // A non-JSONObject argument throws ClassCastException here, outside parseJson's catch.
        return parseJson(((JSONObject)object));
    }

    @Override
    public Object serialize(NewsEntry record) {
        return toJson(record);
    }

    public NewsEntry parseJson(JSONObject json) {
        NewsEntry record = null;
        try {
            // The item is not checked for null before mapping. Any exception from either call is
            // caught, and the method then returns null.
            RenminNewsItem item = RenminNewsItem.fromJson2(json.toString());
            record = NewsEntryMapper.fromNewsItem(item);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return record;
    }

    public JSONObject toJson(NewsEntry record) {
        NewsEntryDetail newsEntryDetail = record.getDetail();
        String json = newsEntryDetail.getJson();
        // Null or "" stored text serializes to null, and so does text that fails to parse.
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }
}
