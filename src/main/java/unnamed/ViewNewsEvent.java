/*
 * Statistics event view_news counting views of a news list by source, channel and optional sub
 * channel, with no doc id. It is timeless, names count as its aggregate key, and matches compares
 * stored JSON events field by field.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewNewsEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private final int count;
    private NewsSource newsSource;
    private String channel;
    private String subChannel;

    public ViewNewsEvent(NewsSource newsSource, String channel) {
        // The convenience constructors default count to 1; the full constructor takes count
        // second, before channel.
        this(newsSource, 1, channel, null);
    }

    public ViewNewsEvent(NewsSource newsSource, String channel, String subChannel) {
        this(newsSource, 1, channel, subChannel);
    }

    public ViewNewsEvent(NewsSource newsSource, int count, String channel, String subChannel) {
        super("view_news");
        this.newsSource = newsSource;
        this.count = count;
        this.channel = channel;
        this.subChannel = subChannel;
    }

    @Override
    public boolean matches(JSONObject existingEvent) {
        // A stored event matches when its id, source and channel agree and, unless this subChannel
        // is null, its sub channel too; so a view with no sub channel matches stored events for
        // any sub channel of that channel. Missing stored keys compare as "" or SOURCE_UNKNOWN.
        return existingEvent.optString("id", "").equals(getEventId()) &&
                existingEvent.optInt("news_source", NewsSource.SOURCE_UNKNOWN.value) == newsSource.value &&
                existingEvent.optString("channel", "").equals(channel) &&
                (subChannel == null || existingEvent.optString("sub_channel", "").equals(subChannel));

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
