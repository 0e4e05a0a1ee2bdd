/*
 * Captures the outcome of a news fetch as a "fetch_news" stats event. It holds the source, the
 * channel, an optional sub-channel, whether the fetch was a refresh or a load-more, the result
 * code and the item count. toJson adds these to the base id and time object, writing the source,
 * action and result as their value fields. The shorter constructor leaves the sub-channel null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Title: 拉取新闻
 * channel：新闻频道号
 * sub_channel：子频道号
 * action：刷新0，loadmore1
 * result：0为断网，1为普通联网，2为服务器内部出错，3为服务器返回新闻数为0
 * count：新闻条数
 * </pre>
 */
public class FetchNewsEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    public enum NewsAction {
        ACTION_REFRESH(0), ACTION_LOADMORE(1);

        int value;

        NewsAction(int value) {
            this.value = value;
        }
    }

    public enum NewsResult {
        RESULT_NO_NETWORK(0), RESULT_SUCCESS(1), RESULT_SERVER_ERROR(2), RESULT_NO_CONTENT(3);

        int value;

        NewsResult(int value) {
            this.value = value;
        }
    }

    private NewsSource newsSource;
    private String channel;
    private String subChannel;
    private NewsAction action;
    private NewsResult result;
    private int count;

    public FetchNewsEvent(NewsSource newsSource, String channel, NewsAction action, NewsResult result, int count) {
        // Delegates with a null sub-channel. org.json's put removes a key that is given null, so
        // such events carry no "sub_channel" key.
        this(newsSource, channel, null, action, result, count);
    }

    public FetchNewsEvent(NewsSource newsSource, String channel, String subChannel, NewsAction action, NewsResult result, int count) {
        super("fetch_news");
        this.newsSource = newsSource;
        this.channel = channel;
        this.subChannel = subChannel;
        this.action = action;
        this.result = result;
        this.count = count;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            rawEvent.put("news_source", newsSource.value);
            rawEvent.put("channel", channel);
            rawEvent.put("sub_channel", subChannel);
            // The action and result are written as their codes; for example, ACTION_LOADMORE is 1
            // and RESULT_NO_CONTENT is 3.
            rawEvent.put("action", action.value);
            rawEvent.put("result", result.value);
            rawEvent.put("count", count);
            return rawEvent;
        } catch (JSONException e) {
            // Any JSONException discards the event by returning null.
            return null;
        }
    }
}
