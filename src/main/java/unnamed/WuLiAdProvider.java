/*
 * Ad source that asks WuLiApi for up to 10 items of a channel and passes them straight to the
 * listener, with no ad filtering, event dispatch or stats logging. One shared instance is created
 * lazily and keeps the first context it was given. The filtering variant drops its exclusion
 * lists, and the unread, click and category methods are stubs.
 */
package unnamed;

import android.content.Context;

import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.wuli.WuLiApi;

import java.util.List;

public class WuLiAdProvider implements AdSource {

    private final Context context;

    private static volatile WuLiAdProvider instance = null;

    /**
     * Stands in for a null listener so onNewsLoaded can call onResult without a check.
     */
    private static AdSource.ResultCallback defaultListener = new AdSource.ResultCallback() {
        @Override
        public void onResult(String channelId, int resultCode, boolean hasMore, List<? extends NewsEntry> result) {

        }
    };

    public static WuLiAdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new WuLiAdProvider(context);
        }
        return instance;
    }

    private WuLiAdProvider(Context context) {
        this.context = context;
    }

    @Override
    public void fetchNews(final String channelId, long lastCursor, long startTimestamp, final boolean isChunk,
            AdSource.ResultCallback listener) {
        if (listener == null) {
            listener = defaultListener;
        }
        final AdSource.ResultCallback resultListener = listener;
        // 10 is the number of items requested; the cursor, timestamp and isChunk are not passed
        // on.
        WuLiApi.loadNews(context, channelId, 10, new WuLiApi.NewsCallback() {

            @Override
            public void onNewsLoaded(int statusCode, String message, List<NewsItem> items) {
                // hasMore is always reported as true whatever the response, so callers never see
                // the end of the feed.
                resultListener.onResult(channelId, toResultCode(statusCode), true, items);
            }
        });
    }

    @Override
    public void fetchNewsWithFilters(String channelId, long lastCursor, long startTimestamp, boolean isChunk,
            AdSource.ResultCallback listener, List<Integer> excludeGallery,
            List<Integer> excludeForbidden) {
        fetchNews(channelId, lastCursor, startTimestamp, isChunk, listener);
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.WULI;
    }

    /**
     * 0 maps to 0 and every other status to -1; unlike WeiwangAdProvider there is no -3 case.
     */
    private static int toResultCode(int val) {
        int result = 0;
        switch (val) {
            case 0:
                result = 0;
                break;
            default:
                result = -1;
        }
        return result;
    }

    @Override
    public int getUnreadCount(String id, boolean isAutoRefresh, AdSource.ClickCallback listener) {
        return 0;
    }

    @Override
    public void reportClick(String id, JsonConvertible payload, AdSource.CountCallback listener) {
    }

    @Override
    public JsonConvertible createClickReport(String from, String source, long lastCursor) {
        return null;
    }

    @Override
    public void fetchByCategory(String id, String payload, int pageSize, int clientId,
                      AdSource.ResultCallback listener) {
    }
}
