/*
 * Statistics event read_news for one article read, identified by source, channel, an optional sub
 * channel and a doc id, together with a count. matches tells whether a stored JSON event describes
 * the same article, and getAggregateKey names count as the field to aggregate.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadNewsEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private NewsSource newsSource;
    private String channel;
    private String subChannel;
    private String docId;
    private int count;

    /**
     * The shorter constructors pass a null sub channel and a count of 1.
     */
    public ReadNewsEvent(NewsSource newsSource, String channel, String docId) {
        this(newsSource, channel, null, docId, 1);
    }

    public ReadNewsEvent(NewsSource newsSource, String channel, String subChannel, String docId) {
        this(newsSource, channel, subChannel, docId, 1);
    }

    public ReadNewsEvent(NewsSource newsSource, String channel, String subChannel, String docId, int count) {
        super("read_news");
        this.newsSource = newsSource;
        this.channel = channel;
        this.subChannel = subChannel;
        this.docId = docId;
        this.count = count;
    }

    @Override
    public boolean matches(JSONObject existingEvent) {
        return existingEvent.optString("id", "").equals(getEventId()) &&
                existingEvent.optInt("news_source", NewsSource.SOURCE_UNKNOWN.value) == newsSource.value &&
                existingEvent.optString("channel", "").equals(channel) &&
                (subChannel == null || existingEvent.optString("sub_channel", "").equals(subChannel)) &&
                existingEvent.optString("docid", "").equals(docId);
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("news_source", this.newsSource.value);
            obj.put("channel", this.channel);
            // A null subChannel leaves sub_channel out of the object, because put with null
            // removes the key.
            obj.put("sub_channel", this.subChannel);
            obj.put("docid", this.docId);
            obj.put("count", this.count);
            return obj;
        } catch (JSONException e) {}

        return null;
    }

    @Override
    public boolean isTimeless() {
        return true;
    }

    @Override
    public String getAggregateKey() {
        return "count";
    }
}
