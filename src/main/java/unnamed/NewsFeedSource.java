/*
 * Adapts NewsFeedApi to the AdSource interface through a lazily created instance that keeps the
 * first caller's context. Fetches go to NewsFeedApi.fetchCategoryNews and click reports to
 * NewsFeedApi.reportClicks. Both adapters reduce the boolean outcome to status 0 for success or -1
 * for failure. A null listener is swapped for an empty callback, so the API layer can always call
 * back.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class NewsFeedSource implements AdSource {
    private static volatile NewsFeedSource instance;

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
     * Used when no result listener is given, so replies are dropped instead of dereferencing null.
     */
    private static AdSource.ResultCallback emptyListener = new AdSource.ResultCallback() {
        @Override
        public void onResult(String category, int statusCode, boolean isMore, List<? extends NewsEntry> data) {

        }
    };

    /**
     * Same role as emptyListener for click-report counts.
     */
    private static AdSource.CountCallback emptyCallback = new AdSource.CountCallback() {
        @Override
        public void onCount(int statusCode) {

        }
    };

    @Override
    public void fetchNews(String category, long min_ts, long max_ts, boolean top, final AdSource.ResultCallback listener) {
        final AdSource.ResultCallback resolved = listener == null ? emptyListener : listener;
        NewsFeedApi.NewsCallback callback = new NewsFeedApi.NewsCallback() {
            @Override
            public void onNewsLoaded(boolean success, String textStatus, boolean isMore, List<? extends NewsEntry> data) {
                // isMore and the item list are forwarded unchanged; only the success flag is
                // reduced to 0 or -1.
                resolved.onResult(category, success ? 0 : -1, isMore, data);
            }
        };
        NewsFeedApi.fetchCategoryNews(context, category, min_ts, max_ts, top, callback);
    }

    @Override
    public void fetchNewsWithFilters(String category, long min_ts, long max_ts, boolean top, AdSource.ResultCallback listener,
                                     List<Integer> requiredTagIds, List<Integer> excludedTagIds) {
        // The tag filters are ignored, so this behaves exactly like fetchNews.
        fetchNews(category, min_ts, max_ts, top, listener);
    }

    @Override
    public JsonConvertible createClickReport(String articleId, String category, long timestamp) {
        return new NewsFeedApi.ClickReport(articleId);
    }

    @Override
    public void reportClick(String articleId, JsonConvertible reports, AdSource.CountCallback listener) {
        // Wraps the single report in a fixed-size list and reuses the batch path.
        reportClicks(articleId, Arrays.asList(reports), listener);
    }

    public void reportClicks(String articleId, List<JsonConvertible> reports, final AdSource.CountCallback listener) {
        final AdSource.CountCallback resolved = listener == null ? emptyCallback : listener;
        NewsFeedApi.ReportCallback callback = new NewsFeedApi.ReportCallback() {
            @Override
            public void onDone(boolean success, String textStatus) {
                // Fires once per report answered, so a list of three reports can yield up to three
                // counts.
                resolved.onCount(success ? 0 : -1);
            }
        };
        NewsFeedApi.reportClicks(context, reports, callback);
    }

    @Override
    public void fetchByCategory(String category, String subjectId, int load_type, int sort, AdSource.ResultCallback listener) {

    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.DRARINO;
    }

    @Override
    public int getUnreadCount(String category, boolean fetchFromServer, AdSource.ClickCallback listener) {
        return 0;
    }
}
