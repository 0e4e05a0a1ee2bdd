/*
 * Adapts the Baidu content API to AdSource, where only filtered fetching does real work.
 * fetchNewsWithFilters requests a fixed page of 15 items, hands any ad items to AdEventBus, logs
 * request and success statistics, and forwards the news list with a normalized result code. The
 * remaining methods do nothing or return fixed values.
 */
package unnamed;

import android.content.Context;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.baidu.BaiduADItem;
import com.opera.newsflow.sourceadapter.baidu.BaiduApi;

import java.util.List;

public class BaiduAdSource implements AdSourceBase {
    private final Context context;
    /**
     * Shared instance created lazily by getInstance; the Context given on first creation is kept
     * for all later requests.
     */
    private static volatile BaiduAdSource instance;
    /**
     * No-op callback built in the static initializer and substituted when a caller passes null, so
     * the API result handler can call onResult unconditionally.
     */
    private static AdSource.ResultCallback emptyCallback;

    public static BaiduAdSource getInstance(Context context) {
        if (BaiduAdSource.instance == null) {
            BaiduAdSource.instance = new BaiduAdSource(context);
        }
        return BaiduAdSource.instance;
    }

    private BaiduAdSource(Context context) {
        this.context = context;
    }

    /**
     * Does nothing and never invokes the callback.
     */
    @Override
    public void fetchNews(final String channelId,
            final long loadMoreTime, long ms,
            final boolean isLoadingMore, final AdSource.ResultCallback resultCallback) {
    }

    @Override
    public void fetchNewsWithFilters(String channel,
            long lastTimestamp, long topTimestamp,
            boolean isLoadingMore, AdSource.ResultCallback callback,
            final List<Integer> includeStatues, final List<Integer> excludeStatues) {
        final AdSource.ResultCallback callbackFinal;

        if (callback == null) {
            callbackFinal = BaiduAdSource.emptyCallback;
        } else {
            callbackFinal = callback;
        }

        final String channelFinal = channel;
        // The timestamps and isLoadingMore are not forwarded: every call asks BaiduApi for 15
        // items with the given include and exclude lists.
        BaiduApi.fetchNews(context, channelFinal, 15, includeStatues, excludeStatues, new BaiduApi.ResultCallback() {
            @Override
            public void onResult(int resultCode, String errorMsg, List<NewsItem> list, List<BaiduADItem> newsItems) {

                // Ad items are dispatched under the BAIDU_CPU key only when the list is non-empty.
                if (newsItems != null && !newsItems.isEmpty()) {
                        AdEventBus.getInstance().dispatchAll("BAIDU_CPU", newsItems);
                }
                // The success event's count is the number of ad items, or 0 when that list is
                // null.
                AdStatsEvent e = new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_SUCCESS_AD,
                        AdStatsEvent.AdSource.BAIDU_CPU,
                        "",
                        AdStatsEvent.AdLocation.NONE,
                        newsItems == null ? 0 : newsItems.size
                                ());
                DrarinoStatsReporter.logEvent(e);

                // hasMoreData is always reported as true, whatever the API returned.
                callbackFinal.onResult(channelFinal, toResultCode(resultCode), true, list);
            }
        });

        // The request event carries -1 as its count and is logged after BaiduApi.fetchNews has
        // been called.
        AdStatsEvent e = new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD, AdStatsEvent.AdSource.BAIDU_CPU, "", AdStatsEvent.AdLocation.NONE, -1);
        DrarinoStatsReporter.logEvent(e);
    }

    /**
     * Collapses every nonzero API code to -1: 0 stays 0, while 5 or -7 both become -1.
     */
    private static int toResultCode(int resultCode) {
        if (resultCode != 0) {
            return -1;
        }
        return 0;
    }

    @Override
    public int getUnreadCount(String channel, boolean isShowNoNew,
            AdSource.ClickCallback callback) {
        return 0;
    }

    @Override
    public void reportClick(String url, JsonConvertible json,
            AdSource.CountCallback callback) {
    }

    @Override
    public void fetchByCategory(String channel, String category,
            int lastTimestamp, int topTimestamp,
            AdSource.ResultCallback callback) {
    }

    @Override
    public JsonConvertible createClickReport(String channelId,
            String nid, long clickTime) {
        return null;
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.BAIDU;
    }

    static {
        // Runs at class initialization, before getInstance can hand out an instance.
        BaiduAdSource.emptyCallback = new AdSource.ResultCallback() {

            @Override
            public void onResult(String channelId, int n,
                    boolean hasMoreData,
                    List<? extends NewsEntry> list) {
            }
        };
    }
}
