/*
 * Contract for a content source: it fetches a channel's news, optionally filtered by included and
 * excluded type codes or paged by category, and handles unread counts and click reports,
 * delivering results asynchronously through the nested callbacks.
 */
package unnamed;

import java.util.List;

public interface AdSource {
    void fetchNews(String channelId, long loadMoreTime, long loadMoreTime2, boolean isLoadingMore, ResultCallback resultCallback);
    void fetchNewsWithFilters(String channelId, long loadMoreTime, long loadMoreTime2, boolean isLoadingMore, ResultCallback resultCallback, List<Integer> includeTypes, List<Integer> excludeTypes);

    int getUnreadCount(String channelId, boolean isRefreshing, ClickCallback clickCallback);
    void reportClick(String channelId, JsonConvertible payload, CountCallback countCallback);
    JsonConvertible createClickReport(String channelId, String nid, long clickTime);
    AdSourceFactory.AdSourceType getSourceType();

    void fetchByCategory(String channelId, String category, int pageNum, int pageSize, ResultCallback resultCallback);

    public interface ResultCallback {
        /**
         * resultCode and hasMoreData come from the source; BaiduAdSource, for one, passes 0 for
         * success and -1 otherwise.
         */
        void onResult(String channelId, int resultCode, boolean hasMoreData, List<? extends NewsEntry> list);
    }

    public interface CountCallback {
        void onCount(int count);
    }

    public interface ClickCallback {
        void onResult(int resultCode);
    }
}
