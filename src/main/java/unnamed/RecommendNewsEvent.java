/*
 * Statistics event recommend_news describing a recommended article by channel and doc id, with
 * integer format and type codes passed through unchanged.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendNewsEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private String channel;
    private int type;
    private String docId;
    private int format;

    /**
     * The arguments come in the order channel, docId, format, type; format and type are both ints,
     * so swapping them compiles and silently swaps the reported codes.
     */
    public RecommendNewsEvent(String channel, String docId, int format, int type) {
        super("recommend_news");
        this.channel = channel;
        this.docId = docId;
        this.format = format;
        this.type = type;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("type", this.type);
            obj.put("channel", this.channel);
            obj.put("format", this.format);
            obj.put("docid", this.docId);
            return obj;
        } catch (JSONException e) {}

        // Null when a put throws JSONException.
        return null;
    }
}
