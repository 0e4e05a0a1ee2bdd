/*
 * Loads news-flow items for one channel through the tracker and turns each result into a page that
 * is cached and reported to listeners. A refresh asks for items newer than a start time derived
 * from the cached items; a load-more asks for items older than the last cached item time. Both go
 * through LoadCallback instances, which finish the refresh or load-more, re-request on certain
 * codes, and log a statistics event. For the first channel in the channel manager, CacheNetMerger
 * waits for both the top news and the network result before passing them on as a refresh.
 */
package unnamed;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.newsflow.NewsFlowManager;
import com.opera.newsflow.channelmanager.ChannelManager;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;


public class NewsFlowChannel extends BaseChannel2 {

    public static NewsFlowChannel create(ChannelConfig config) {
        return new NewsFlowChannel(config);
    }

    /**
     * cacheCallback serves refreshes (isRefresh true), and netCallback serves load-more (isRefresh
     * false).
     */
    private LoadCallback cacheCallback;
    private LoadCallback netCallback;
    /**
     * Created on the first merged refresh and reset on later ones, so ready flags left from an
     * earlier round cannot trigger an early delivery.
     */
    private CacheNetMerger pendingCallback;

    public NewsFlowChannel(ChannelConfig config) {
        super(config);
        cacheCallback = new LoadCallback(true);
        netCallback = new LoadCallback(false);
    }

    @Override
    protected void fetchData(boolean fromCache) {
        refreshWithCache(fromCache);
    }

    /**
     * The start time is the first positive item time in the cache. If there is no such time or it
     * is not in the past, it is set to one hour (3600000 ms) ago; for example, now 10:00 and first
     * item 10:05 gives a start of 09:00. An empty cache starts ten minutes (600000 ms) ago.
     */
    private void refreshWithCache(boolean rightNow) {
        ChannelContract.ItemResultList localItems = ChannelProvider.getChannelInstance().getChannel(getId());
        long startTime;
        if (!localItems.isEmpty()) {
            startTime = firstTimestamp(localItems);
            if (startTime <= 0 || startTime >= System.currentTimeMillis()) {
                startTime = System.currentTimeMillis() - 3600000L;
            }
        } else {
            startTime = System.currentTimeMillis() - 600000L;
        }
        // The same flag decides whether countItems leaves valid entries out of the reported count,
        // and which mode a code-0 retry in onResult(int) restarts with.
        cacheCallback.setUseCache(rightNow);

        // The first channel merges top news with the network result.
        if (rightNow && getChannelType() != AdSourceFactory.AdSourceType.DRARINO && ChannelManager.getInstance().indexOf(getId()) == 0) {
            if (pendingCallback == null) {
                pendingCallback = new CacheNetMerger();
            } else {
                pendingCallback.reset();
            }

            TopNewsFetcher.getInstance().getTopNews(pendingCallback);
            getTracker().fetchNewsWithFilters(getName(), startTime, 0, true, pendingCallback, getSizes(), getPreloadIds());
        } else {
            getTracker().fetchNewsWithFilters(getName(), startTime, 0, rightNow, cacheCallback, getSizes(), getPreloadIds());
        }
    }

    @Override
    protected void fetchMore() {
        fetchOlder();
    }

    private void fetchOlder() {
        final ChannelContract.ItemResultList localItems = ChannelProvider.getChannelInstance().getChannel(getId());

        // If no cached item has a positive time, the end time falls back to ten minutes ago, and
        // the request's start time is 0.
        long endTime = latestTimestamp(localItems);
        if (endTime <= 0) {
            endTime = System.currentTimeMillis() - 600000L;
        }

        getTracker().fetchNewsWithFilters(getName(), 0, endTime, false,netCallback, getSizes(), getPreloadIds());
    }

    /**
     * A null list gives an empty page, which is not cached. Each entry must be a NewsItem or the
     * cast fails. The non-top items are placed before the existing cached pages.
     */
    private ChannelContract.ResultPage buildUnreadPage(List<? extends NewsEntry> list) {
        List<NewsItem2> items = new ArrayList<NewsItem2>();
        if (list != null) {
            for (NewsEntry item : list) {
                // Top news items are left out.
                NewsFlowItem newsFlowItem = NewsFlowItem.wrap((NewsItem) item);
                if (!newsFlowItem.isTop()) {
                    items.add(newsFlowItem);
                }
            }
        }
        return super.buildAndCache(items);
    }

    /**
     * Every entry is wrapped here; buildPageFiltered then removes the top items and appends what
     * is left at the tail.
     */
    private ChannelContract.ResultPage buildFullPage(List<? extends NewsEntry> list, boolean hasMore) {
        List<NewsItem2> items = new ArrayList<NewsItem2>();
        for (NewsEntry item : list) {
            items.add(NewsFlowItem.wrap((NewsItem) item));
        }
        return super.buildPageFiltered(items, hasMore);
    }
    
    /**
     * Scans pages and items from the end and returns the first positive getDuration of a
     * NewsFlowItem, or -1 if there is none. Example: pages [[a:0, b:500], [c:300, d:0]] give 300.
     */
    private long latestTimestamp(ChannelContract.ItemResultList local) {
        for (int i = local.size() - 1; i >= 0; --i) {
            ChannelContract.ResultPage page = local.get(i);
            for (int j = page.size() - 1; j >= 0; --j) {
                NewsItem2 item = page.get(j);
                if (item instanceof NewsFlowItem) {
                    NewsFlowItem nfItem = (NewsFlowItem) item;
                    if (nfItem.getDuration() > 0) {
                        return nfItem.getDuration();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Scans from the start instead; with the same pages, [[a:0, b:500], [c:300, d:0]], it returns
     * 500.
     */
    private long firstTimestamp(ChannelContract.ItemResultList local) {
        for (int i = 0; i < local.size(); ++i) {
            ChannelContract.ResultPage page = local.get(i);
            for (int j = 0; j < page.size(); ++j) {
                NewsItem2 item = page.get(j);
                if (item instanceof NewsFlowItem) {
                    NewsFlowItem nfItem = (NewsFlowItem) item;
                    if (nfItem.getDuration() > 0) {
                        return nfItem.getDuration();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * isRefresh is fixed at construction; useCache is set again before each refresh.
     */
    class LoadCallback implements AdSource.ClickCallback, AdSource.ResultCallback {

        private boolean isRefresh;
        private boolean useCache;

        public LoadCallback(boolean isRefresh) {
            this.isRefresh = isRefresh;
            useCache = true;
        }

        public void setUseCache(boolean use) {
            useCache = use;
        }

        /**
         * Example: a refresh using the cache with ten entries, three of them valid, reports 7. For
         * a load-more, or without cache use, the full size is reported.
         */
        private int countItems(List<? extends NewsEntry> list) {
            if (list == null || list.size() == 0) {
                return 0;
            }

            int count = list.size();
            if (isRefresh && useCache) {
                for (NewsEntry article : list) {
                    if (article.isValid()) {
                        --count;
                    }
                }
            }

            return count;
        }

        @Override
        public void onResult(String channel, int code, boolean hasMore, List<? extends NewsEntry> callbackResults) {
            // if channel offline
            if (!isLoaded()) {
                return;
            }

            // Code -3: request the channel again.
            if (code == -3) {
                getTracker().fetchNews(channel, 0, 0, true, this);
            } else {
                if (code == 0) {
                    if (isRefresh) {
                        ChannelContract.ResultPage page = buildUnreadPage(callbackResults);
                        finishRefresh(LoadStatus.SUCCESS, page);
                    } else {
                        ChannelContract.ResultPage page = buildFullPage(callbackResults, hasMore);
                        // Listeners always receive true for hasMore on a load-more, whatever the
                        // source returned.
                        finishLoadMore(LoadStatus.SUCCESS, true, page);
                    }
                } else {
                    if (isRefresh) {
                        finishRefresh(LoadStatus.HTTP_ERROR, null);
                    } else {
                        finishLoadMore(LoadStatus.HTTP_ERROR, true, null);
                    }
                }
            }

            // Source types not listed here map to SOURCE_UNKNOWN.
            AdSourceFactory.AdSourceType source = getChannelType();
            NewsSource statsSource = NewsSource.SOURCE_UNKNOWN;
            if (source == AdSourceFactory.AdSourceType.TOUTIAO) {
                statsSource = NewsSource.SOURCE_TOUTIAO;
            } else if (source == AdSourceFactory.AdSourceType.DRARINO) {
                statsSource = NewsSource.SOURCE_DRARINO;
            } else if (source == AdSourceFactory.AdSourceType.BAIDU) {
                statsSource = NewsSource.SOURCE_BAIDU;
            } else if (source == AdSourceFactory.AdSourceType.UC) {
                statsSource = NewsSource.SOURCE_UC;
            } else if (source == AdSourceFactory.AdSourceType.WULI) {
                statsSource = NewsSource.SOURCE_WULI;
            } else if (source == AdSourceFactory.AdSourceType.YOUKU) {
                statsSource = NewsSource.SOURCE_YOUKU;
            } else if (source == AdSourceFactory.AdSourceType.WEIWANG) {
                statsSource = NewsSource.SOURCE_WEIWANG;
            } else if (source == AdSourceFactory.AdSourceType.FL_UC) {
                statsSource = NewsSource.SOURCE_FL_UC;
            } else if (source == AdSourceFactory.AdSourceType.RENMIN) {
                statsSource = NewsSource.SOURCE_RENMIN;
            }

            // Code 0 with a null or empty list is reported as no content. Any other code is
            // reported as no network or as a server error, depending on network availability at
            // that moment. Example: code 5 while offline gives RESULT_NO_NETWORK.
            FetchNewsEvent.NewsResult result = FetchNewsEvent.NewsResult.RESULT_SUCCESS;
            if (code == 0) {
                if (callbackResults == null || callbackResults.isEmpty()) {
                    result = FetchNewsEvent.NewsResult.RESULT_NO_CONTENT;
                }
            } else {
                if (!DeviceInfoUtils.isNetworkAvailable(NewsFlowManager.getContext())) {
                    result = FetchNewsEvent.NewsResult.RESULT_NO_NETWORK;
                } else {
                    result = FetchNewsEvent.NewsResult.RESULT_SERVER_ERROR;
                }
            }
            DrarinoStatsReporter.logEvent(new FetchNewsEvent(
                    statsSource,
                    getId(),
                    isRefresh ? FetchNewsEvent.NewsAction.ACTION_REFRESH : FetchNewsEvent.NewsAction.ACTION_LOADMORE,
                    result,
                    countItems(callbackResults)));

        }

        @Override
        public void onResult(int code) {
            // if channel offline
            if (!isLoaded()) {
                return;
            }

            if (code == 0) {
                if (isRefresh) {
                    refreshWithCache(useCache);
                } else {
                    fetchOlder();
                }
            } else {
                if (isRefresh) {
                    finishRefresh(LoadStatus.HTTP_ERROR, null);
                } else {
                    finishLoadMore(LoadStatus.HTTP_ERROR, true, null);
                }
            }
        }
    }

    /*
    Waits for both the top news and the network result, then hands the
    merged list to the refresh callback.
    */
    class CacheNetMerger implements AdSource.ResultCallback, TopNewsFetcher.TopNewsCallback {

        private boolean cacheReady;
        private boolean netReady;
        private List<NewsItem> cacheItems;
        private List<? extends NewsEntry> netItems;
        private boolean netHasMore;
        private int netCode;

        /**
         * Only the ready flags are cleared; the stored lists are overwritten when new results
         * arrive.
         */
        void reset() {
            cacheReady = false;
            netReady = false;
        }

        @Override
        public void onResult(String channel, int code, boolean hasMore, List<? extends NewsEntry> articles) {
            netReady = true;
            this.netCode = code;
            this.netHasMore = hasMore;
            this.netItems = articles;

            if (cacheReady) {
                deliver();
            }
        }

        @Override
        public void onResult(List<NewsItem> articles) {
            cacheReady = true;
            cacheItems = articles;

            if (netReady) {
                 deliver();
            }
        }

        /**
         * When top news arrived and the network returned code 0 with items, the top items come
         * first, followed by the network items. Otherwise the top news is passed to setTopNews,
         * and the network result goes on unchanged. Either way, the result is finished as a
         * refresh through cacheCallback, with the network's code and hasMore.
         */
        private void deliver() {
            if (cacheItems != null) {
                if (netCode == 0 && netItems != null && netItems.size() > 0) {
                    List<NewsEntry> merged = new ArrayList<>(netItems.size() + 1);
                    merged.addAll(cacheItems);
                    merged.addAll(netItems);
                    netItems = merged;
                } else {
                    TopNewsFetcher.getInstance().setTopNews(cacheItems);
                }
            }

            cacheCallback.onResult(getName(), netCode, netHasMore, netItems);
        }
    }

}
