/*
 * Wraps one YouKuVideoItem flagged as an ad so it can travel on the ad event bus. The getters
 * adapt the entry's fields: its first image becomes the cover, its native template id picks the
 * display style, and network video urls are routed through the video cache proxy. registerView
 * handles a click by opening the download or thumbnail url, or by deferring to a listener, then
 * pings the click tracking urls and logs stats. reportExposure pings the view tracking urls. Both
 * are gated by allowClick and allowShow from the base event, and they log an excessive event when
 * refused.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.youku.YouKuApi;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class YouKuAdItem extends AdEventBus.AdEvent {

    private YouKuVideoItem item;
    /**
     * Wall-clock millis of the first reportExposure call; it stays 0 until then and is not
     * overwritten afterwards.
     */
    private long firstExposureTime;
    /**
     * On the elapsed-time clock that the pools age ads by.
     */
    private final long loadTime = SystemClock.elapsedRealtime();

    public YouKuAdItem(YouKuVideoItem item) {
        this.item = item;
    }

    @Override
    public String getAdId() {
        return item.id;
    }

    @Override
    public long getLoadTime() {
        return loadTime;
    }

    /**
     * The feed gives no icon.
     */
    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public boolean isVideoAd() {
        // Only template ids 24 and 25 yield the video style, so any other id, including unknown
        // ones, is not a video ad.
        return getStyle() == AdObject.AdStyle.YOUKUVIDEO;
    }

    @Override
    public String getTitle() {
        return item.getDisplayTitle();
    }

    @Override
    public long getExpireTime() {
        return -1;
    }

    public String getDescription() {
        return null;
    }

    public String getUrl() {
        String videoUrl = item.getUrl();
        // Only network urls go through the cache proxy; any other url is returned unchanged.
        if (URLUtil.isNetworkUrl(videoUrl)) {
            return VideoCacheHelper.getProxyUrl(SystemUtil.getContext(), videoUrl, null);
        } else {
            return videoUrl;
        }
    }

    public long getTimestamp() {
        return item.getTimestamp();
    }

    @Override
    public AdObject.ImageInfo getImage() {
        // The first image is the cover; the isEmpty check is a second guard, because getImages
        // already turns an empty list into null.
        if (item.getImages() == null || item.getImages().isEmpty()) {
            return null;
        }
        NewsItem.Image cover = item.getImages().get(0);
        return new AdObject.ImageInfo(cover.url, cover.width, cover.height);
    }

    @Override
    public AdObject.ImageInfo[] getImages() {
        // Keeps the item's image order, and yields an empty array rather than null when the item
        // has no images.
        List<AdObject.ImageInfo> images = new ArrayList<AdObject.ImageInfo>();
        List<NewsItem.Image> itemImages = item.getImages();
        if (itemImages != null && !itemImages.isEmpty()) {
            for (NewsItem.Image image : itemImages) {
                images.add(new AdObject.ImageInfo(image.url, image.width, image.height));
            }
        }
        return images.toArray(new AdObject.ImageInfo[images.size()]);
    }

    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getActionText() {
        Context context = SystemUtil.getContext();
        // getDownloadUrl turns an empty string into null, so an empty download url also gets the
        // visit-website text.
        if (item.getDownloadUrl() != null) {
            return context.getString(R.string.ad_download);
        } else {
            return context.getString(R.string.ad_access_website);
        }
    }

    @Override
    public void registerView(View view, AdEventBus.AdEvent.Callback listener, final String categoryId,
            final AdStatsEvent.AdLocation statsPlacement) {
        // An entry with no thumbnail url is skipped entirely: no navigation, tracking or stats.
        if (TextUtils.isEmpty(item.getThumbnailUrl())) {
            return;
        }
        if (allowClick()) {
            // A supplied listener takes over navigation and receives the thumbnail url; without
            // one the item navigates by itself.
            if (listener != null) {
                listener.onClick(this, item.getThumbnailUrl());
            } else {
                // Download entries also report an ad_dl_click event before the download url is
                // opened.
                if (item.getDownloadUrl() != null) {
                    YouKuApi
                            .reportEvent(SystemUtil.getContext(), categoryId, "ad_dl_click", item.trackInfo);
                    EventDispatcher.post(new NavigationRequest(item.getDownloadUrl(),
                            BrowserController.OpenSource.News, false));
                } else {
                    EventDispatcher.post(new NavigationRequest(item.getThumbnailUrl(),
                            BrowserController.OpenSource.News, false));
                }
            }

            // The click tracking urls and the ad_click event are sent only when click urls exist,
            // whichever path handled navigation.
            if (item.clickUrls != null && !item.clickUrls.isEmpty()) {
                reportUrls(item.clickUrls);
                YouKuApi
                        .reportEvent(SystemUtil.getContext(), categoryId, "ad_click", item.trackInfo);
            }
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD,
                    AdStatsEvent.AdSource.YOUKU, categoryId, statsPlacement, -1));
        } else {
            // A refused click still counts in stats, as excessive, but triggers no navigation or
            // tracking.
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_CLICKED_AD,
                    AdStatsEvent.AdSource.YOUKU, categoryId, statsPlacement, -1));
        }
    }

    @Override
    public void reportExposure(View view, final String categoryId, final AdStatsEvent.AdLocation statsPlacement) {
        // Set before the allowShow check, so even a refused exposure records the first exposure
        // time.
        if (firstExposureTime <= 0) {
            firstExposureTime = System.currentTimeMillis();
        }

        if (allowShow()) {
            // Tracking urls and the ad_expose event go out only when at least one view url exists;
            // the display stat is logged either way.
            if (item.getViewUrls() != null && item.getViewUrls().size() > 0) {
                reportUrls(item.getViewUrls());
                YouKuApi.reportEvent(SystemUtil.getContext(), categoryId, "ad_expose", item.trackInfo);
            }
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD,
                    AdStatsEvent.AdSource.YOUKU, categoryId, statsPlacement, -1));
        } else {
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_DISPLAY_AD,
                    AdStatsEvent.AdSource.YOUKU, categoryId, statsPlacement, -1));
        }
    }

    @Override
    public AdObject.AdStyle getStyle() {
        // Template ids 1 or 4 give the big-image style, 2 or 5 the small-image style and 24 or 25
        // the video style; any other id returns null, so 3 yields no style.
        if ((item.getNativeTemplateId() == 1) || (item.getNativeTemplateId() == 4)) {
            return AdObject.AdStyle.YOUKUBIGIMAGE;
        } else if ((item.getNativeTemplateId() == 2) || (item.getNativeTemplateId() == 5)) {
            return AdObject.AdStyle.YOUKUSMALLIMAGE;
        } else if ((item.getNativeTemplateId() == 24) || (item.getNativeTemplateId() == 25)) {
            return AdObject.AdStyle.YOUKUVIDEO;
        } else {
            return null;
        }
    }

    @Override
    public AdObject.AdPlatform getPlatform() {
        return AdObject.AdPlatform.YOUKU;
    }

    /**
     * Requests each tracking URL, ignoring the responses.
     */
    private void reportUrls(List<String> urls) {
        // Sends one GET per url with no params; both handlers are empty, so failures are neither
        // retried nor reported.
        for (String url : urls) {
            HttpRequester.getWithParams(SystemUtil.getContext(), url, (RequestParams) null,
                    (ResponseHandlerInterface) new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                        JSONObject errorResponse) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }
            });
        }
    }
}
