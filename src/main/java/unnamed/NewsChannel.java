/*
 * Loads joke items of one content type through the AdSource category fetch and wraps each entry in
 * a DrarinoJokeItem. Refresh sends 2 as the third argument, and its page is built and cached.
 * Load-more sends 1, and its page is filtered using the lastPage flag from the callback. Every
 * callback logs a FetchNewsEvent tagged with the content type. The content type is always
 * RECOMENDED here, and both callbacks copy it when they are built.
 */
package unnamed;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.NewsFlowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsChannel extends BaseChannel2 {

    private ContentType contentType = ContentType.RECOMENDED;
    /**
     * Field initializers run in order of declaration, so contentType is already set when each
     * callback copies it; changing the field later would not reach the callbacks.
     */
    private FeedCallback refreshCallback = new FeedCallback(true, contentType);
    private FeedCallback loadMoreCallback = new FeedCallback(false, contentType);
    private Map<String, List<NewsItem2>> recordsByType = new HashMap<>();

    public enum ContentType {

        NA,
        RECOMENDED,
        TEXT,
        IMAGE,
        GIF;

        /**
         * Matching ignores case, so "gif" gives GIF and "Text" gives TEXT. A null or unknown name
         * falls through to NA, because equalsIgnoreCase(null) returns false.
         */
        public static ContentType fromName(String name) {
            if (RECOMENDED.name().equalsIgnoreCase(name)) {
                return RECOMENDED;
            }
            if (TEXT.name().equalsIgnoreCase(name)) {
                return TEXT;
            }
            if (IMAGE.name().equalsIgnoreCase(name)) {
                return IMAGE;
            }
            if (GIF.name().equalsIgnoreCase(name)) {
                return GIF;
            }
            return NA;
        }
    }

    public static NewsChannel create(ChannelConfig config) {
        return new NewsChannel(config);
    }

    public NewsChannel(ChannelConfig config) {
        super(config);
    }

    /**
     * Sends a like or dislike for one item through JokeApi, using the app context.
     */
    public void reportRecommendation(boolean like, String itemId) {
        JokeApi.reactToJoke(SystemUtil.getContext(), like, itemId);
    }

    @Override
    protected void fetchData(boolean clear) {
        refreshFirstPage();
    }

    private void refreshFirstPage() {
        // The last two arguments are the same as in loadNextPage; only the third one (2 here, 1
        // there) differs.
        getTracker().fetchByCategory(contentType.name(), "", 2, 0, refreshCallback);
    }

    @Override
    protected void fetchMore() {
        loadNextPage();
    }

    private void loadNextPage() {
        AdSource source = getTracker();
        source.fetchByCategory(contentType.name(), "", 1, 0, loadMoreCallback);
    }

    /**
     * The contentType parameter is not read here. Null input gives an empty page that is still
     * cached, and every entry must be a JokeItem2 for the cast to work.
     */
    private ResultPage toItems(ContentType contentType, List<NewsEntry> input) {
        List<NewsItem2> items = new ArrayList<>();
        if (input != null) {
            for (NewsEntry entry : input) {
                DrarinoJokeItem item = new DrarinoJokeItem((JokeItem2) entry);
                items.add(item);
            }
        }
        return super.buildAndCache(items);
    }

    private ResultPage toItemsWithRefresh(ContentType currentType, List<NewsEntry> input, boolean lastPage) {
        List<NewsItem2> items = new ArrayList<>();
        if (input != null) {
            for (NewsEntry entry : input) {
                DrarinoJokeItem item = new DrarinoJokeItem((JokeItem2) entry);
                items.add(item);
            }
        }
        // Unlike AlbumChannel, which always passes true, this passes on the lastPage flag reported
        // by the source.
        return super.buildPageFiltered(items, lastPage);
    }

    /**
     * The boolean chooses the action logged, not the outcome: callers pass the refresh flag, so
     * true logs ACTION_REFRESH. A result of 0 with an itemCount of 0 logs NO_CONTENT.
     */
    private void reportStats(int result, int itemCount, boolean success) {
        FetchNewsEvent.NewsResult statsResult;
        if (result == 0) {
            statsResult = itemCount == 0 ? FetchNewsEvent.NewsResult.RESULT_NO_CONTENT : FetchNewsEvent.NewsResult.RESULT_SUCCESS;
        } else {
            statsResult = !DeviceInfoUtils.isConnected(NewsFlowManager.getContext()) ? FetchNewsEvent.NewsResult.RESULT_NO_NETWORK : FetchNewsEvent.NewsResult.RESULT_SERVER_ERROR;
        }
        FetchNewsEvent event = new FetchNewsEvent(
                NewsSource.SOURCE_DUANZI,
                getId(),
                contentType.name(),
                success ? FetchNewsEvent.NewsAction.ACTION_REFRESH : FetchNewsEvent.NewsAction.ACTION_LOADMORE,
                statsResult,
                itemCount);
        DrarinoStatsReporter.logEvent(event);
    }

    class FeedCallback implements AdSource.ResultCallback {

        private boolean refresh;
        private ContentType contentType;

        public FeedCallback(boolean refresh, ContentType contentType) {
            this.refresh = refresh;
            this.contentType = contentType;
        }

        @Override
        public void onResult(String recomend, int result, boolean lastPage, List<? extends NewsEntry> items) {
            if (result != 0) {
                if (refresh) {
                    finishRefresh(LoadStatus.HTTP_ERROR, null);
                } else {
                    finishLoadMore(LoadStatus.HTTP_ERROR, true, null);
                }
            } else {
                if (refresh) {
                    // The raw List cast lets the wildcard list be passed where List<NewsEntry> is
                    // expected.
                    ChannelContract.ResultPage page = toItems(contentType, (List) items);
                    finishRefresh(LoadStatus.SUCCESS, page);
                } else {
                    ChannelContract.ResultPage page = toItemsWithRefresh(contentType, (List) items, lastPage);
                    finishLoadMore(LoadStatus.SUCCESS, true, page);
                }
            }
            // Statistics are logged after the listener has been finished, and the count is 0 when
            // items is null.
            reportStats(result, items != null ? items.size() : 0, refresh);
        }
    }
}
