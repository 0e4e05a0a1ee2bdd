/*
 * Ad source that loads a channel's news through AdNewsService and splits ad entries from ordinary
 * ones. getInstance lazily creates one shared provider bound to the first context passed in, and
 * later contexts are ignored. When the service calls back, ad entries are removed from a copy of
 * the list, those with a video id are wrapped as AdNewsItemView events and dispatched on the ad
 * event bus, the ad count is logged, and the remaining news goes to the listener with a mapped
 * result code. The filtering variant drops its exclusion lists, and the unread, click and category
 * methods are stubs.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.opera.android.statistics.DrarinoStatsReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeiwangAdProvider implements AdSource {

    private final Context context;

    private static volatile WeiwangAdProvider instance = null;

    /**
     * No-op listener used when a caller passes null, so the result callback can always invoke
     * onResult.
     */
    private static AdSource.ResultCallback defaultListener = new AdSource.ResultCallback() {
        @Override
        public void onResult(String channelId, int resultCode, boolean hasMore, List<? extends NewsEntry> result) {

        }
    };

    public static WeiwangAdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new WeiwangAdProvider(context);
        }
        return instance;
    }

    private WeiwangAdProvider(Context context) {
        this.context = context;
    }

    /**
     * The exclusion lists are dropped, and fetchNews does not use the cursor or timestamp either.
     */
    @Override
    public void fetchNewsWithFilters(String channelId, long lastCursor, long startTimestamp, boolean isChunk,
            AdSource.ResultCallback listener, List<Integer> excludeGallery,
            List<Integer> excludeForbidden) {
        fetchNews(channelId, lastCursor, startTimestamp, isChunk, listener);
    }

    @Override
    public void fetchNews(final String channelId, long lastCursor, long startTimestamp, final boolean isChunk,
            AdSource.ResultCallback listener) {
        if (listener == null) {
            listener = defaultListener;
        }
        // Copied to a final local so the anonymous callback can capture it.
        final AdSource.ResultCallback resultListener = listener;
        AdNewsService.LoadCallback callback = new AdNewsService.LoadCallback() {
            @Override
            public void onResult(int code, String message,
                    boolean hasMore, List<ReportedAdNewsItem> items) {
                // Ads are removed from this copy, so the list the service passed in is left as it
                // was.
                List<ReportedAdNewsItem> normalNews = new ArrayList<>();
                List<AdEventBus.AdEvent> adNews = new ArrayList<>();
                int adNum = 0;
                if (items != null) {
                    normalNews.addAll(items);

                    // Ads are taken out of the news list and handed to the ad manager.
                    Iterator<ReportedAdNewsItem> iterator = normalNews.iterator();
                    while (iterator.hasNext()) {
                        ReportedAdNewsItem item = iterator.next();
                        if (item.isAd()) {
                            iterator.remove();
                            // Ad entries without a video id are still removed from the news list,
                            // but they are neither dispatched nor counted.
                            if (!TextUtils.isEmpty(item.getVideoId())) {
                                AdPoolManager
                                        .get("weiwang");
                                // Inserting at index 0 reverses the feed order: ads A then B are
                                // dispatched as [B, A].
                                adNews.add(0, new AdNewsItemView(item));
                                adNum ++;
                            }
                        }
                    }
                    // Runs even when no ads were found, dispatching an empty list; it is skipped
                    // only when items is null.
                    AdEventBus.getInstance().dispatchAll("WEIWANG", adNews);
                }
                // adNum is 0 when items is null or when it holds no ads with a video id.
                DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_SUCCESS_AD,
                        AdStatsEvent.AdSource.WEIWANG, "", AdStatsEvent.AdLocation.NONE, adNum));
                resultListener.onResult(channelId, toResultCode(code), hasMore, normalNews);
            }
        };
        AdNewsService.fetchNews(context, channelId, isChunk, callback);
        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD,
                AdStatsEvent.AdSource.WEIWANG, "", AdStatsEvent.AdLocation.NONE, -1));
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.WEIWANG;
    }

    /**
     * Maps service codes to listener codes: 0 stays 0, 1 becomes -3, and anything else becomes -1,
     * so 7 yields -1.
     */
    private static int toResultCode(int val) {
        int result = 0;
        switch (val) {
            case 0:
                result = 0;
                break;
            case 1:
                result = -3;
                break;
            default:
                result = -1;
        }
        return result;
    }

    /**
     * Always reports zero unread items and never calls the listener.
     */
    @Override
    public int getUnreadCount(String id, boolean isAutoRefresh, AdSource.ClickCallback listener) {
        return 0;
    }

    @Override
    public void reportClick(String id, JsonConvertible payload, AdSource.CountCallback listener) {
    }

    /**
     * No click report is built for this source; callers receive null.
     */
    @Override
    public JsonConvertible createClickReport(String from, String source, long lastCursor) {
        return null;
    }

    @Override
    public void fetchByCategory(String id, String payload, int pageSize, int clientId,
                      AdSource.ResultCallback listener) {
    }
}
