package unnamed;

import android.content.Context;

import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.renmin.RenminApi;

import java.util.List;

/**
 * Only fetchNewsWithFilters fetches anything. fetchNews, fetchByCategory and click reporting do
 * nothing.
 */
public class RenminSource implements AdSource {
    private static volatile RenminSource instance;
    private static NewsListener emptyListener = new NewsListener() {
        @Override
        public void onResult(String category, int statusCode, boolean isMore, List<? extends Article> data) {

        }
    };

    private final Context context;

    /**
     * Created lazily, and the first caller's context is kept.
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
    public void fetchNews(String category, long min_ts, long max_ts, boolean top, NewsListener listener) {

    }

    @Override
    public void fetchNewsWithFilters(final String category, long min_ts, long max_ts, boolean top, final NewsListener listener, List<Integer> requiredTagIds, List<Integer> excludedTagIds) {
        final NewsListener resolved = listener == null ? emptyListener : listener;
        RenminApi.fetchNews(context, category, 15, new RenminApi.NewsCallback() {
            @Override
            public void onResult(int statusCode, String statusMessage, List<NewsItem> data) {
                resolved.onResult(category, mapErrorCode(statusCode), true, data);
            }
        });
    }

    /**
     * Only 0 maps to success. Every other code, positive or negative, becomes -1.
     */
    private static int mapErrorCode(int err) {
        switch (err) {
            case 0:
                return 0;
        }
        return -1;
    }

    @Override
    public ClickPayload createClickReport(String articleId, String category, long timestamp) {
        return null;
    }

    @Override
    public void reportClick(String articleId, ClickPayload reports, ReportListener listener) {

    }

    @Override
    public void fetchByCategory(String category, String subjectId, int load_type, int sort, NewsListener listener) {

    }

    @Override
    public SourceKind.SourceType getSourceType() {
        return SourceKind.SourceType.RENMIN;
    }

    @Override
    public int getUnreadCount(String category, boolean fetchFromServer, CountListener listener) {
        return 0;
    }
}
