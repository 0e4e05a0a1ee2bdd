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
 * Wraps an ad entry of the Weiwang feed as an ad event. Shows and clicks request the entry's
 * tracking URLs and log ad stats.
 */
public class AdNewsItemView extends AdEventBus.AdEvent {
    private final ReportedAdNewsItem item;
    /**
     * On the elapsed-time clock that the pools age ads by.
     */
    private final long loadTime = SystemClock.elapsedRealtime();

    public AdNewsItemView(ReportedAdNewsItem item) {
        this.item = item;
    }

    @Override
    public AdObject.AdPlatform getPlatform() {
        return AdObject.AdPlatform.WEIWANG;
    }

    @Override
    public AdObject.AdStyle getStyle() {
        return AdObject.AdStyle.FEED_VIDEO;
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

    /**
     * Only entries with a video id are made into ads.
     */
    @Override
    public boolean isVideoAd() {
        return true;
    }

    /**
     * The video that the feed's video view plays.
     */
    @Override
    public String getSource() {
        return item.getVideoUrl();
    }

    @Override
    public AdObject.ImageInfo getImage() {
        List<ReportedAdNewsItem.Image> images = item.getImages();
        if (images == null || images.isEmpty()) {
            return null;
        }
        return new AdObject.ImageInfo(images.get(0).url, images.get(0).width, images.get(0).height);
    }

    @Override
    public AdObject.ImageInfo[] getImages() {
        List<ReportedAdNewsItem.Image> images = item.getImages();
        if (images == null) {
            return new AdObject.ImageInfo[0];
        }
        AdObject.ImageInfo[] infos = new AdObject.ImageInfo[images.size()];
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
                callback.onClick(this, item.getUrl());
            } else {
                EventDispatcher.post(new NavigationRequest(item.getUrl(), BrowserController.OpenSource.News, false));
            }
            reportUrls(item.getClickUrls());
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD,
                    AdStatsEvent.AdSource.WEIWANG, category, location, -1));
        } else {
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_CLICKED_AD,
                    AdStatsEvent.AdSource.WEIWANG, category, location, -1));
        }
    }

    @Override
    public void reportExposure(View convertView, String category, AdStatsEvent.AdLocation location) {
        if (allowShow()) {
            reportUrls(item.getShowUrls());
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD,
                    AdStatsEvent.AdSource.WEIWANG, category, location, -1));
        } else {
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_DISPLAY_AD,
                    AdStatsEvent.AdSource.WEIWANG, category, location, -1));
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
