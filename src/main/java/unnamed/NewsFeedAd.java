package unnamed;

import android.os.SystemClock;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.HttpRequester;

import java.util.List;

import org.apache.http.Header;

import com.loopj.android.http.TextHttpResponseHandler;

/**
 * Wraps an ad entry of a JSON feed (UC, Weiwang) as an ad event of its platform. Shows and clicks
 * request the entry's tracking URLs and log ad stats.
 */
public abstract class NewsFeedAd extends AdEventBus.AdEvent {
    private final JsonNewsItem item;
    private final AdObject.AdPlatform platform;
    private final AdStatsEvent.AdSource statsSource;
    /**
     * On the elapsed-time clock that the pools age ads by.
     */
    private final long loadTime = SystemClock.elapsedRealtime();

    NewsFeedAd(JsonNewsItem item, AdObject.AdPlatform platform, AdStatsEvent.AdSource statsSource) {
        this.item = item;
        this.platform = platform;
        this.statsSource = statsSource;
    }

    /**
     * Where a click leads: the entry's page.
     */
    String getClickUrl() {
        return item.getUrl();
    }

    @Override
    public AdObject.AdPlatform getPlatform() {
        return platform;
    }

    @Override
    public String getAdId() {
        return item.getId();
    }

    @Override
    public long getLoadTime() {
        return loadTime;
    }

    /**
     * The feed gives no lifetime, so the pool's own one applies.
     */
    @Override
    public long getExpireTime() {
        return -1;
    }

    @Override
    public String getTitle() {
        return item.getTitle();
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public AdObject.ImageInfo getImage() {
        AdObject.ImageInfo[] infos = getImages();
        return infos.length == 0 ? null : infos[0];
    }

    @Override
    public AdObject.ImageInfo[] getImages() {
        List<JsonNewsItem.Image> images = item.getImages();
        AdObject.ImageInfo[] infos = new AdObject.ImageInfo[images == null ? 0 : images.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new AdObject.ImageInfo(images.get(i).url, images.get(i).width, images.get(i).height);
        }
        return infos;
    }

    @Override
    public String getActionText() {
        return null;
    }

    @Override
    public void registerView(View view, AdEventBus.AdEvent.Callback callback, String category, AdStatsEvent.AdLocation location) {
        if (allowClick()) {
            // A supplied callback takes over navigation; without one, a NavigationRequest is
            // posted.
            if (callback != null) {
                callback.onClick(this, getClickUrl());
            } else {
                EventDispatcher.post(new NavigationRequest(getClickUrl(), BrowserController.OpenSource.News, false));
            }
            reportUrls(item.getClickUrls());
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD,
                    statsSource, category, location, -1));
        } else {
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_CLICKED_AD,
                    statsSource, category, location, -1));
        }
    }

    @Override
    public void reportExposure(View convertView, String category, AdStatsEvent.AdLocation location) {
        if (allowShow()) {
            reportUrls(item.getShowUrls());
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD,
                    statsSource, category, location, -1));
        } else {
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_DISPLAY_AD,
                    statsSource, category, location, -1));
        }
    }

    /**
     * Requests each tracking URL, ignoring the responses.
     */
    private static void reportUrls(List<String> urls) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            HttpRequester.get(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }
            });
        }
    }
}
