/*
 * Caches a one-shot list of top news handed in through setTopNews and otherwise fetches from the
 * network. getTopNews consults isExpired: a cached list is delivered once and then dropped, while
 * an expired state triggers fetchFromNetwork. lastFetchTime is nonzero only after a fetch that
 * yielded no valid items, and then acts as a back-off window for repeated fetches.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class TopNewsFetcher {
    private static TopNewsFetcher instance;

    private List<NewsItem> topNews;
    private long lastFetchTime;

    private TopNewsFetcher() {}

    public static TopNewsFetcher getInstance() {
        if (instance == null) {
            instance = new TopNewsFetcher();
        }
        return instance;
    }

    public void getTopNews(final TopNewsCallback callback) {
        Log.d("TopNewsFetcher", "方法：getTopNews: " + isExpired());
        if (isExpired()) {
            fetchFromNetwork(callback);
        } else {
            // Within the back-off window after an empty fetch topNews is null, so the callback
            // receives null here.
            callback.onResult(topNews);
            topNews = null;
        }
    }

    public void setTopNews(List<NewsItem> list) {
        if (DeviceInfoUtils.isConnected(SystemUtil.getAppContext())) {
            topNews = list;
        }
        // Clears the back-off; the list itself is kept only while the device is connected.
        lastFetchTime = 0;
    }

    private boolean isExpired() {
        long expiry;
        if (topNews != null) {
            return false;
        }
        else if (lastFetchTime == 0) {
            return true;
        }
        // homeNews.ads is read as seconds: 60 gives 60000 ms, so an empty fetch at 10000 ms blocks
        // refetching until elapsedRealtime passes 70000.
        expiry = OnlineConfiguration.getInstance().getConfig().homeNews.ads * 1000L;

        return (SystemClock.elapsedRealtime() - lastFetchTime) > expiry;
    }

    private void fetchFromNetwork(final TopNewsCallback callback) {
        NewsFeedApi.fetchTopNews(SystemUtil.getAppContext(), new NewsFeedApi.NewsCallback() {
            @Override
            public void onNewsLoaded(boolean success, String msg, boolean hasMore, List<? extends NewsEntry> list) {
                List<NewsItem> items = new ArrayList<NewsItem>();
                // Only valid NewsItem instances are kept; a failed request yields an empty list.
                if (success && list.size() > 0) {
                    for (NewsEntry item : list) {
                        if (item instanceof NewsItem) {
                            NewsItem newsItem = (NewsItem)item;
                            if (newsItem.isValid()) {
                                items.add(newsItem);
                            }
                        }
                    }
                }

                // A non-empty result resets the clock to 0, so the next getTopNews fetches again,
                // since fetched items are not cached.
                if (items.isEmpty()) {
                    lastFetchTime = SystemClock.elapsedRealtime();
                }
                else {
                    lastFetchTime = 0;
                }

                callback.onResult(items);
            }
        });
    }

    public static interface TopNewsCallback {
        void onResult(List<NewsItem> list);
    }
}
