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
 * Wraps an ad article of a UC channel as an ad event of the UC or the FL_UC platform. Shows and
 * clicks request the article's ad URLs and log ad stats.
 */
public class UcAdItem extends AdEventBus.AdEvent {
    private final UcNewsItem item;
    private final AdObject.AdPlatform platform;
    private final AdStatsEvent.AdSource statsSource;
    /**
     * On the elapsed-time clock that the pools age ads by.
     */
    private final long loadTime = SystemClock.elapsedRealtime();

    public UcAdItem(UcNewsItem item, AdObject.AdPlatform platform, AdStatsEvent.AdSource statsSource) {
        this.item = item;
        this.platform = platform;
        this.statsSource = statsSource;
    }

    @Override
    public AdObject.AdPlatform getPlatform() {
        return platform;
    }

    /**
     * Three thumbnails make a three-image ad, a video a feed video, anything else a big image.
     */
    @Override
    public AdObject.AdStyle getStyle() {
        if (item.isVideo()) {
            return AdObject.AdStyle.FEED_VIDEO;
        }
        if (item.thumbnails != null && item.thumbnails.size() >= 3) {
            return AdObject.AdStyle.THREEIMAGE;
        }
        return AdObject.AdStyle.BIGIMAGE;
    }

    @Override
    public String getAdId() {
        return item.itemId;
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
        return item.title;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public boolean isVideoAd() {
        return item.isVideo();
    }

    @Override
    public String getSource() {
        return item.sourceName;
    }

    @Override
    public AdObject.ImageInfo getImage() {
        if (item.thumbnails == null || item.thumbnails.isEmpty()) {
            return null;
        }
        UcNewsItem.Image image = item.thumbnails.get(0);
        return new AdObject.ImageInfo(image.url, image.width, image.height);
    }

    @Override
    public AdObject.ImageInfo[] getImages() {
        int count = item.thumbnails == null ? 0 : item.thumbnails.size();
        AdObject.ImageInfo[] infos = new AdObject.ImageInfo[count];
        for (int i = 0; i < count; i++) {
            UcNewsItem.Image image = item.thumbnails.get(i);
            infos[i] = new AdObject.ImageInfo(image.url, image.width, image.height);
        }
        return infos;
    }

    @Override
    public String getActionText() {
        return null;
    }

    /**
     * A click opens the app download when the ad has one, else the article.
     */
    @Override
    public void registerView(View view, AdEventBus.AdEvent.Callback callback, String category, AdStatsEvent.AdLocation location) {
        if (allowClick()) {
            String url = item.downloadUrl != null ? item.downloadUrl : item.linkUrl;
            if (callback != null) {
                callback.onClick(this, url);
            } else {
                EventDispatcher.post(new NavigationRequest(url, BrowserController.OpenSource.News, false));
            }
            reportUrls(item.clickAdUrls);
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
            reportUrls(item.showAdUrls);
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
    private void reportUrls(List<String> urls) {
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
