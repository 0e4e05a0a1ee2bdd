/*
 * Ad source that loads a channel's feed through YouKuApi.loadFeed and separates ad entries from
 * ordinary ones. The lazily created shared instance keeps the first context it receives. When the
 * feed arrives, ad entries are removed from a copy of the list, each is wrapped as a YouKuAdItem
 * and dispatched on the ad event bus, the ad count is logged, and the remaining items go to the
 * listener with a mapped result code. A request stat is logged after the load call. The filtering
 * variant drops its exclusion lists, and the unread, click and category methods are stubs.
 */
package unnamed;

import android.content.Context;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.newsflow.sourceadapter.youku.YouKuApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Requests YouKu feed items and separates the ads from them.
 */
public class YouKuAdProvider implements AdSource {

    private final Context context;

    private static volatile YouKuAdProvider instance = null;

    /**
     * Used in place of a null listener so the feed callback never has to check for one.
     */
    private static AdSource.ResultCallback defaultListener = new AdSource.ResultCallback() {
        @Override
        public void onResult(String channelId, int resultCode, boolean hasMore, List<? extends NewsEntry> result) {

        }
    };

    public static YouKuAdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new YouKuAdProvider(context);
        }
        return instance;
    }

    private YouKuAdProvider(Context context) {
        this.context = context;
    }

    @Override
    public void fetchNewsWithFilters(String channelId, long lastCursor, long startTimestamp, boolean isChunk,
            AdSource.ResultCallback listener, List<Integer> excludeGallery,
            List<Integer> excludeForbidden) {
        // The exclusion lists are dropped, and fetchNews leaves the cursor and timestamp unused as
        // well.
        fetchNews(channelId, lastCursor, startTimestamp, isChunk, listener);
    }

    @Override
    public void fetchNews(final String channelId, long lastCursor, long startTimestamp, final boolean isChunk,
            AdSource.ResultCallback listener) {
        if (listener == null) {
            listener = defaultListener;
        }
        final AdSource.ResultCallback resultListener = listener;

        YouKuApi.FeedListener callback = new YouKuApi.FeedListener() {
            @Override
            public void onFeedLoaded(int resultCode, String resultMessage, boolean hasMore,
                    List<YouKuVideoItem> result) {
                // Ads are removed from this copy, so the list passed into the callback is left as
                // it was.
                List<YouKuVideoItem> normalNews = new ArrayList<>();
                List<AdEventBus.AdEvent> adNews = new ArrayList<>();
                int adNum = 0;
                if (result != null) {
                    normalNews.addAll(result);

                    // Ads are taken out of the feed and handed to the ad manager.
                    Iterator<YouKuVideoItem> iterator = normalNews.iterator();
                    while (iterator.hasNext()) {
                        YouKuVideoItem item = iterator.next();
                        if (item.isAd()) {
                            iterator.remove();

                            // The outer check already passed at this point, so every removed ad is
                            // wrapped, dispatched and counted.
                            if (item.isAd()) {
                                AdPoolManager
                                        .get("youku");
                                // Inserting at index 0 reverses the order: feed ads X then Y are
                                // dispatched as [Y, X].
                                adNews.add(0, new YouKuAdItem(item));
                                adNum ++;
                            }
                        }
                    }
                    // Dispatched even when the list is empty; skipped only when the feed result is
                    // null.
                    AdEventBus.getInstance().dispatchAll("YOUKU", adNews);
                }

                // adNum equals the number of ad entries removed, or 0 when the result is null.
                DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_SUCCESS_AD,
                        AdStatsEvent.AdSource.YOUKU, "", AdStatsEvent.AdLocation.NONE, adNum));
                resultListener.onResult(channelId, toResultCode(resultCode), hasMore, normalNews);
            }
        };
        YouKuApi.loadFeed(context, channelId, isChunk, callback);
        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD,
                AdStatsEvent.AdSource.YOUKU, "", AdStatsEvent.AdLocation.NONE, -1));
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.YOUKU;
    }

    /**
     * 0 maps to 0 and any other code to -1, so a code of 5 reaches the listener as -1.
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
        // Always zero; the listener is never called.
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
