/*
 * Fetches album items for one channel through an AdSource built from the config, turns each answer
 * into a result page and logs a statistics event. Refresh and load-more send the same request and
 * differ only in which callback receives the answer. On refresh the page is built and cached. On
 * load-more it is filtered and finished as a load-more page. After each successful batch, the
 * highest item sort value is kept under "AlbumMaxSeq" in the channel store, and every later fetch
 * sends that stored value.
 */
package unnamed;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.newsflow.NewsFlowManager;
import com.opera.newsflow.channel.impl.DrarinoMeituChannel;
import com.opera.newsflow.sourceadapter.meitu.DrarinoMeituAlbumItem;

import java.util.ArrayList;
import java.util.List;

public class AlbumChannel extends BaseChannel2 {

    /**
     * One callback instance per direction; the boolean given here decides in onResult whether
     * finishRefresh or finishLoadMore is called.
     */
    private AlbumCallback refreshCallback = new AlbumCallback(true);
    private AlbumCallback loadMoreCallback = new AlbumCallback(false);

    private DrarinoMeituChannel channel;

    public AlbumChannel(ChannelConfig config, DrarinoMeituChannel channel) {
        super(config);
        this.channel = channel;
    }

    public DrarinoMeituChannel getChannel() {
        return channel;
    }

    @Override
    protected void fetchData(boolean clear) {
        refreshAlbums();
    }

    private void refreshAlbums() {
        AdSource source = getTracker();
        // Uses the same arguments as loadMoreAlbums, so the two requests can only be told apart by
        // the callback that handles the answer.
        source.fetchNews(getName(), 0L, loadMaxSeq(), false, refreshCallback);
    }

    @Override
    protected void fetchMore() {
        loadMoreAlbums();
    }

    private void loadMoreAlbums() {
        AdSource source = getTracker();
        source.fetchNews(getName(), 0L, loadMaxSeq(), false, loadMoreCallback);
    }

    private long loadMaxSeq() {
        return getStore().getLong("AlbumMaxSeq", 0);
    }

    /**
     * Keeps the stored value from ever going down: with 120 stored, a batch whose max is 90
     * changes nothing, and an empty batch (max 0) changes nothing either.
     */
    private void saveMaxSeq(long seq) {
        long current = loadMaxSeq();
        if (current < seq) {
            getStore().putLong("AlbumMaxSeq", seq);
        }
    }

    /**
     * A null list is treated as empty. Every entry must be a DrarinoMeituAlbumItem, because the
     * cast throws ClassCastException for any other type.
     */
    private ResultPage handleRefresh(List<? extends NewsEntry> items) {
        List<NewsItem2> news = new ArrayList<>();
        if (items != null) {
            for (NewsEntry entry : items) {
                NewsItem2 item = (DrarinoMeituAlbumItem) entry;
                news.add(item);
            }
        }
        saveMaxSeq(maxSeq(news));
        return super.buildAndCache(news);
    }

    private ResultPage handleLoadMore(List<? extends NewsEntry> items) {
        List<NewsItem2> news = new ArrayList<>();
        if (items != null) {
            for (NewsEntry entry : items) {
                DrarinoMeituAlbumItem item = (DrarinoMeituAlbumItem) entry;
                news.add(item);
            }
        }
        saveMaxSeq(maxSeq(news));
        return super.buildPageFiltered(news, true);
    }

    /**
     * Returns 0 for an empty list or one with no album items; for sort values 5, 12 and 7 it
     * returns 12.
     */
    private long maxSeq(List<NewsItem2> items) {
        long max = 0;
        for (NewsItem2 item : items) {
            if (item instanceof DrarinoMeituAlbumItem) {
                DrarinoMeituAlbumItem scenic = (DrarinoMeituAlbumItem) item;
                if (scenic.getSort() > max) {
                    max = scenic.getSort();
                }
            }
        }
        return max;
    }

    class AlbumCallback implements AdSource.ResultCallback {

        private boolean refresh;

        public AlbumCallback(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        public void onResult(String keywords, int result, boolean lastPage, List<? extends NewsEntry> items) {
            // Any non-zero result is a failure and finishes with a null page; load-more always
            // passes true as its middle argument, whether it succeeded or failed.
            if (result != 0) {
                if (refresh) {
                    finishRefresh(LoadStatus.HTTP_ERROR, null);
                } else {
                    finishLoadMore(LoadStatus.HTTP_ERROR, true, null);
                }
            } else {
                if (refresh) {
                    ChannelContract.ResultPage page = handleRefresh(items);
                    finishRefresh(LoadStatus.SUCCESS, page);
                } else {
                    ChannelContract.ResultPage page = handleLoadMore(items);
                    finishLoadMore(LoadStatus.SUCCESS, true, page);
                }
            }

            // A success with a null or empty list is logged as NO_CONTENT; a failure is logged as
            // NO_NETWORK when the device is offline, and as SERVER_ERROR otherwise.
            FetchNewsEvent.NewsResult statsResult;
            if (result == 0) {
                statsResult = items == null || items.isEmpty() ? FetchNewsEvent.NewsResult.RESULT_NO_CONTENT : FetchNewsEvent.NewsResult.RESULT_SUCCESS;
            } else {
                statsResult = !DeviceInfoUtils.isConnected(NewsFlowManager.getContext()) ? FetchNewsEvent.NewsResult.RESULT_NO_NETWORK : FetchNewsEvent.NewsResult.RESULT_SERVER_ERROR;
            }

            // The event carries both the wrapped channel's id and this channel's own id; the count
            // is 0 when items is null.
            FetchNewsEvent event = new FetchNewsEvent(
                    NewsSource.SOURCE_MEITU,
                    channel.getId(),
                    getId(),
                    refresh ? FetchNewsEvent.NewsAction.ACTION_REFRESH : FetchNewsEvent.NewsAction.ACTION_LOADMORE,
                    statsResult,
                    items != null ? items.size() : 0);
            DrarinoStatsReporter.logEvent(event);
        }
    }
}
