package unnamed;

import android.content.Context;

import com.opera.android.statistics.DrarinoStatsReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * News of the UC info flow (the FL_UC source). The ads among a channel's articles are taken out of
 * the list and handed to the ad event bus under "FL_UC".
 */
public class UcAdSource implements AdSource {

    private static volatile UcAdSource instance;

    private static AdSource.ResultCallback defaultListener = new AdSource.ResultCallback() {
        @Override
        public void onResult(String channelId, int resultCode, boolean hasMore, List<? extends NewsEntry> result) {
        }
    };

    protected final Context context;

    /**
     * Lazily creates one shared instance. Only the context from the first call is kept.
     */
    public static UcAdSource getInstance(Context context) {
        if (instance == null) {
            instance = new UcAdSource(context);
        }
        return instance;
    }

    protected UcAdSource(Context context) {
        this.context = context;
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.FL_UC;
    }

    protected String getAdKey() {
        return "FL_UC";
    }

    protected AdObject.AdPlatform getAdPlatform() {
        return AdObject.AdPlatform.FL_UC;
    }

    protected AdStatsEvent.AdSource getStatsSource() {
        return AdStatsEvent.AdSource.FL_UC;
    }

    @Override
    public void fetchNewsWithFilters(String channelId, long lastCursor, long startTimestamp, boolean isLoadingMore,
            AdSource.ResultCallback listener, List<Integer> includeTypes, List<Integer> excludeTypes) {
        fetchNews(channelId, lastCursor, startTimestamp, isLoadingMore, listener);
    }

    @Override
    public void fetchNews(final String channelId, long lastCursor, long startTimestamp, boolean isLoadingMore,
            AdSource.ResultCallback listener) {
        final AdSource.ResultCallback resultListener = listener == null ? defaultListener : listener;
        UcChannelNewsApi.fetchChannelNews(context, channelId, null, !isLoadingMore,
                new UcChannelNewsApi.ChannelNewsCallback() {
                    @Override
                    public void onResult(int status, String errorMsg, boolean hasMore, List<UcNewsItem> news) {
                        List<UcNewsItem> normalNews = new ArrayList<>();
                        List<AdEventBus.AdEvent> adNews = new ArrayList<>();
                        if (news != null) {
                            normalNews.addAll(news);
                            Iterator<UcNewsItem> iterator = normalNews.iterator();
                            while (iterator.hasNext()) {
                                UcNewsItem item = iterator.next();
                                item.setSourceType(getSourceType());
                                if (item.isAd()) {
                                    iterator.remove();
                                    adNews.add(new UcAdItem(item, getAdPlatform(), getStatsSource()));
                                }
                            }
                            AdEventBus.getInstance().dispatchAll(getAdKey(), adNews);
                        }
                        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_SUCCESS_AD,
                                getStatsSource(), "", AdStatsEvent.AdLocation.NONE, adNews.size()));
                        resultListener.onResult(channelId, status == 0 ? 0 : -1, hasMore, normalNews);
                    }
                });
        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD,
                getStatsSource(), "", AdStatsEvent.AdLocation.NONE, -1));
    }

    @Override
    public int getUnreadCount(String channelId, boolean isRefreshing, AdSource.ClickCallback clickCallback) {
        return 0;
    }

    @Override
    public void reportClick(String channelId, JsonConvertible payload, AdSource.CountCallback countCallback) {
    }

    @Override
    public JsonConvertible createClickReport(String channelId, String nid, long clickTime) {
        return null;
    }

    @Override
    public void fetchByCategory(String channelId, String category, int pageNum, int pageSize,
            AdSource.ResultCallback resultCallback) {
    }
}
