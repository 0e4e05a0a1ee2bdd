/*
 * Adapts a ToutiaoNewsItem to the AdEventBus.AdEvent interface so the item can be shown and
 * tracked as an ad. The image accessors and getAdStyle derive the layout from the item's images
 * and coverMode. reportExposure and registerView handle display and click. Each first asks
 * allowShow or allowClick, then either pings the item's own tracking URLs or builds an event
 * through ToutiaoProvider, and logs a stats event either way. The first exposure stamps
 * displayStartTime, which a later click uses to compute how long the ad was shown.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.toutiao.ToutiaoNewsItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import com.loopj.android.http.JsonHttpResponseHandler;

public class ToutiaoAdItem extends AdEventBus.AdEvent {

    private ToutiaoNewsItem newsItem;

    /**
     * Epoch milliseconds of the first reportExposure call; it stays 0 until then and is never
     * reset.
     */
    private long displayStartTime;

    public ToutiaoAdItem(ToutiaoNewsItem newsItem) {
        this.newsItem = newsItem;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getUrl() {
        return newsItem.getUrl();
    }

    @Override
    public long getTimestamp() {
        return newsItem.getTimestamp();
    }

    @Override
    public long getExpireTime() {
        return -1L;
    }

    @Override
    public String getActionText() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public ImageInfo getImage() {
        if (newsItem.getImages() == null || newsItem.getImages().isEmpty()) {
            return null;
        }
        NewsItem.Image image = newsItem.getImages().get(0);
        return new ImageInfo(image.url, image.width, image.height);
    }

    @Override
    public ImageInfo[] getImages() {
        List<ImageInfo> listImg = new ArrayList<>();
        List<NewsItem.Image> listNewsItemImg = newsItem.getImages();
        if (listNewsItemImg != null && !listNewsItemImg.isEmpty()) {
            for (NewsItem.Image image : listNewsItemImg) {
                listImg.add(new ImageInfo(image.url, image.width, image.height));
            }
        }
        // Returns an empty array, never null, when the item has no images.
        return listImg.toArray(new ImageInfo[listImg.size()]);
    }

    @Override
    public void registerView(View view, Callback callback, String channelId, AdStatsEvent.AdLocation location) {
        // Without a target URL the click is ignored entirely: no navigation, no tracking and no
        // stats event.
        if (TextUtils.isEmpty(newsItem.getTargetUrl())) {
            return;
        }
        if (allowClick()) {
            // A supplied callback takes over navigation; without one, a NavigationRequest opens
            // the target URL with the News open source.
            if (callback != null) {
                callback.onAdClicked(this, newsItem.getTargetUrl());
            } else {
                EventDispatcher.post(new NavigationRequest(newsItem.getTargetUrl(), BrowserController.OpenSource.News, false));
            }

            EventDispatcher.post(new AdClickEvent());

            // The item's own click URLs take precedence; the provider event is built only when the
            // item carries none.
            if (newsItem.clickUrls != null && newsItem.clickUrls.length > 0) {
                reportUrls(newsItem.clickUrls);
            } else {
                ToutiaoProvider provider = ToutiaoProvider.getInstance(SystemUtil.getContext());
                ToutiaoApi.AdShowEvent event = null;
                Object tag = view.getTag();
                // Touch coordinates come from the view's tag when it holds TouchPoints, truncated
                // to int. Otherwise zeros are sent, and AdShowEvent.toJson writes coordinates only
                // when all four are positive.
                if (tag != null && tag instanceof AdItemView.TouchPoints) {
                    AdItemView.TouchPoints touchPoints = (AdItemView.TouchPoints) tag;
                    // The duration argument is the time since displayStartTime, so it relies on
                    // reportExposure having run first; while displayStartTime is still 0 the value
                    // equals the current epoch milliseconds.
                    event = provider.createClickEvent(
                            newsItem.getAdId(),
                            newsItem.getLogExtra(),
                            System.currentTimeMillis() - displayStartTime,
                            (int) touchPoints.downX,
                            (int) touchPoints.downY,
                            (int) touchPoints.upX,
                            (int) touchPoints.upY
                    );
                } else {
                    event = provider.createClickEvent(newsItem.getAdId(), newsItem.getLogExtra(), System.currentTimeMillis() - displayStartTime, 0, 0, 0, 0);
                }
                provider.reportEvents(channelId, event, new AdSource.CountCallback() {
                    @Override
                    public void onResult(int i) {
                        AdLog.log("ToutiaoAdWrapper", "onClicked uploadEventResult ret: " + i);
                    }
                });
            }

            AdStatsEvent event = new AdStatsEvent(
                    AdStatsEvent.AdEventType.CLICKED_AD,
                    AdStatsEvent.AdSource.TOUTIAO,
                    channelId, location, -1);
            DrarinoStatsReporter.logEvent(event);
        } else {
            // A click refused by allowClick is still logged, as EXCESSIVE_CLICKED_AD, but triggers
            // no navigation or tracking.
            AdStatsEvent event = new AdStatsEvent(
                    AdStatsEvent.AdEventType.EXCESSIVE_CLICKED_AD,
                    AdStatsEvent.AdSource.TOUTIAO,
                    channelId, location, -1);
            DrarinoStatsReporter.logEvent(event);
        }
    }

    @Override
    public void reportExposure(View view, String channelId, AdStatsEvent.AdLocation location) {
        // Only the first exposure sets the start time, so repeated exposures don't shorten the
        // duration reported on a later click.
        if (displayStartTime <= 0) {
            displayStartTime = System.currentTimeMillis();
        }

        if (allowShow()) {
            EventDispatcher.post(new AdExposureEvent());

            // Same precedence as for clicks: the item's show URLs come first, otherwise a provider
            // show event is sent with a show time of 0.
            if (newsItem.showUrls != null && newsItem.showUrls.length > 0) {
                reportUrls(newsItem.showUrls);
            } else {
                ToutiaoProvider provider = ToutiaoProvider.getInstance(SystemUtil.getContext());
                ToutiaoApi.AdShowEvent event = provider.createShowEvent(newsItem.getAdId(), newsItem.getLogExtra(), 0);
                provider.reportEvents(channelId, event, new AdSource.CountCallback() {
                    @Override
                    public void onResult(int i) {
                        AdLog.log("ToutiaoAdWrapper", "onExposure uploadEventResult ret: " + i);
                    }
                });
            }

            AdStatsEvent event = new AdStatsEvent(
                    AdStatsEvent.AdEventType.DISPLAY_AD,
                    AdStatsEvent.AdSource.TOUTIAO,
                    channelId, location, -1);
            DrarinoStatsReporter.logEvent(event);
        } else {
            // An exposure refused by allowShow is logged as EXCESSIVE_DISPLAY_AD, with no
            // AdExposureEvent and no tracking request.
            AdStatsEvent event = new AdStatsEvent(
                    AdStatsEvent.AdEventType.EXCESSIVE_DISPLAY_AD,
                    AdStatsEvent.AdSource.TOUTIAO,
                    channelId, location, -1);
            DrarinoStatsReporter.logEvent(event);
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public AdStyle getAdStyle() {
        // coverMode must agree with the image count: 1 needs exactly one image for BIGIMAGE, and 2
        // needs exactly three for THREEIMAGE. For example, coverMode 2 with two images, or any
        // other mode, ends up as ICON.
        if (newsItem.coverMode == 1L
                && newsItem.getImages() != null && newsItem.getImages().size() == 1) {
            return AdStyle.BIGIMAGE;
        } else if (newsItem.coverMode == 2L
                && newsItem.getImages() != null && newsItem.getImages().size() == 3) {
            return AdStyle.THREEIMAGE;
        } else if (newsItem.coverMode == 3L
                && newsItem.getImages() != null && newsItem.getImages().size() == 1) {
            return AdStyle.ICON;
        }
        return AdStyle.ICON;
    }

    @Override
    public AdPlatform getPlatform() {
        return AdPlatform.TOUTIAO;
    }

    /**
     * Sends a GET to each URL in turn without waiting; every handler method is empty, so both
     * replies and failures are discarded.
     */
    private void reportUrls(String[] urls) {
        for (String url : urls) {
            HttpRequester.getWithParams(SystemUtil.getContext(), url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonUnused) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {

                }
            });
        }
    }
}
