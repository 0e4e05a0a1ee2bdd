package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Adapts AdSource calls to NewsFeedApi. Listener status is 0 for success and -1 for any failure.
 */
public class NewsFeedSource implements AdSource {
    private static volatile NewsFeedSource instance;

    /**
     * Created lazily, and the first caller's context is kept for the life of the process.
     */
    public static NewsFeedSource getInstance(Context context) {
        if (instance == null) {
            instance = new NewsFeedSource(context);
        }
        return instance;
    }

    private final Context context;

    private NewsFeedSource(Context context) {
        this.context = context;
    }

    /**
     * Stands in for a null listener, so results can be delivered without null checks.
     */
    private static NewsListener emptyListener = new NewsListener() {
        @Override
        public void onResult(String category, int statusCode, boolean isMore, List<? extends Article> data) {

        }
    };

    private static ReportListener emptyCallback = new ReportListener() {
        @Override
        public void onResult(int statusCode) {

        }
    };

    @Override
    public void fetchNews(String category, long min_ts, long max_ts, boolean top, final NewsListener listener) {
        final NewsListener resolved = listener == null ? emptyListener : listener;
        NewsFeedApi.NewsCallback callback = new NewsFeedApi.NewsCallback() {
            @Override
            public void onNewsLoaded(boolean success, String textStatus, boolean isMore, List<? extends Article> data) {
                resolved.onResult(category, success ? 0 : -1, isMore, data);
            }
        };
        NewsFeedApi.fetchCategoryNews(context, category, min_ts, max_ts, top, callback);
    }

    /**
     * The tag filters are accepted but not forwarded, so this behaves exactly like fetchNews.
     */
    @Override
    public void fetchNewsWithFilters(String category, long min_ts, long max_ts, boolean top, NewsListener listener,
                                     List<Integer> requiredTagIds, List<Integer> excludedTagIds) {
        fetchNews(category, min_ts, max_ts, top, listener);
    }

    @Override
    public ClickPayload createClickReport(String articleId, String category, long timestamp) {
        return new NewsFeedApi.ClickReport(articleId);
    }

    @Override
    public void reportClick(String articleId, ClickPayload reports, ReportListener listener) {
        reportClicks(articleId, Arrays.asList(reports), listener);
    }

    /**
     * articleId is unused. Each payload in the list produces its own listener call.
     */
    public void reportClicks(String articleId, List<ClickPayload> reports, final ReportListener listener) {
        final ReportListener resolved = listener == null ? emptyCallback : listener;
        NewsFeedApi.ReportCallback callback = new NewsFeedApi.ReportCallback() {
            @Override
            public void onDone(boolean success, String textStatus) {
                resolved.onResult(success ? 0 : -1);
            }
        };
        NewsFeedApi.reportClicks(context, reports, callback);
    }

    @Override
    public void fetchByCategory(String category, String subjectId, int load_type, int sort, NewsListener listener) {

    }

    @Override
    public SourceKind.SourceType getSourceType() {
        return SourceKind.SourceType.DRARINO;
    }

    /**
     * Always returns 0 without calling the listener.
     */
    @Override
    public int getUnreadCount(String category, boolean fetchFromServer, CountListener listener) {
        return 0;
    }
}
