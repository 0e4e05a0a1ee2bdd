package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a result page as {"seq": n, "items": [{"source": type, "data": {...}}, ...]}. Each
 * item's source type picks the JsonAdapter that writes and reads its data; items that are no
 * NewsSourceItem, or whose source has no adapter or gives no data, are left out.
 */
public class JsonRecordCodec implements RecordCodec<JSONObject> {

    @Override
    public JSONObject encode(ChannelContract.ResultPage page) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < page.size(); ++i) {
            NewsItem2 item = page.get(i);
            if (!(item instanceof NewsSourceItem)) {
                continue;
            }
            NewsSourceItem sourceItem = (NewsSourceItem) item;
            AdSourceFactory.AdSourceType type = sourceItem.getSourceType();
            JsonAdapter<JSONObject> adapter = type == null ? null : JsonAdapter.AdapterFactory.forSource(type);
            JSONObject data = adapter == null ? null : adapter.deserialize(sourceItem);
            if (data != null) {
                JSONObject entry = new JSONObject();
                entry.put("source", type.name());
                entry.put("data", data);
                items.put(entry);
            }
        }
        JSONObject record = new JSONObject();
        record.put("seq", page.getSeq());
        record.put("items", items);
        return record;
    }

    @Override
    public ChannelContract.ResultPage parse(JSONObject record, ChannelContract.SourceFactory factory) throws JSONException {
        List<NewsItem2> items = new ArrayList<NewsItem2>();
        JSONArray array = record.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject entry = array.getJSONObject(i);
            AdSourceFactory.AdSourceType type;
            try {
                type = AdSourceFactory.AdSourceType.valueOf(entry.getString("source"));
            } catch (IllegalArgumentException e) {
                continue;
            }
            JsonAdapter<JSONObject> adapter = JsonAdapter.AdapterFactory.forSource(type);
            NewsSourceItem item = adapter == null ? null : adapter.serialize(entry.getJSONObject("data"));
            if (item != null) {
                items.add(item);
            }
        }
        return factory.createPage(items, record.optLong("seq"));
    }
}
