/*
 * Adapts RenminApi to the AdSource interface through a lazily created instance that holds the
 * first caller's context. Only fetchNewsWithFilters reaches the network: it asks RenminApi for a
 * category's news and maps the result onto the generic ResultCallback. It ignores the timestamps,
 * the top flag and both tag lists. The other fetch methods and click reporting do nothing, and the
 * unread count is 0.
 */
package unnamed;

import android.content.Context;

import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.renmin.RenminApi;

import java.util.List;

public class RenminSource implements AdSource {
    private static volatile RenminSource instance;
    /**
     * Used when no listener is passed, so the RenminApi reply is dropped instead of dereferencing
     * null.
     */
    private static AdSource.ResultCallback emptyListener = new AdSource.ResultCallback() {
        @Override
        public void onResult(String category, int statusCode, boolean isMore, List<? extends NewsEntry> data) {

        }
    };

    private final Context context;

    /**
     * The first caller's context is kept for the life of the instance, and contexts passed later
     * are ignored.
     */
    public static RenminSource getInstance(Context context) {
        if (instance == null) {
            instance = new RenminSource(context);
        }
        return instance;
    }

    private RenminSource(Context context) {
        this.context = context;
    }

    @Override
    public void fetchNews(String category, long min_ts, long max_ts, boolean top, AdSource.ResultCallback listener) {

    }

    @Override
    public void fetchNewsWithFilters(final String category, long min_ts, long max_ts, boolean top, final AdSource.ResultCallback listener, List<Integer> requiredTagIds, List<Integer> excludedTagIds) {
        final AdSource.ResultCallback resolved = listener == null ? emptyListener : listener;
        RenminApi.fetchNews(context, category, 15, new RenminApi.NewsCallback() {
            @Override
            public void onResult(int statusCode, String statusMessage, List<NewsItem> data) {
                // isMore is always true and the list is forwarded as RenminApi delivered it; only
                // the status is remapped.
                resolved.onResult(category, mapErrorCode(statusCode), true, data);
            }
        });
    }

    /**
     * Only 0 counts as success; any other code, such as 404 or -2, becomes -1.
     */
    private static int mapErrorCode(int err) {
        switch (err) {
            case 0:
                return 0;
        }
        return -1;
    }

    @Override
    public JsonConvertible createClickReport(String articleId, String category, long timestamp) {
        return null;
    }

    @Override
    public void reportClick(String articleId, JsonConvertible reports, AdSource.CountCallback listener) {

    }

    @Override
    public void fetchByCategory(String category, String subjectId, int load_type, int sort, AdSource.ResultCallback listener) {

    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.RENMIN;
    }

    @Override
    public int getUnreadCount(String category, boolean fetchFromServer, AdSource.ClickCallback listener) {
        return 0;
    }
}
