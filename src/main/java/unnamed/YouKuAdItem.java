package unnamed;

import android.content.Context;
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

/**
 * Wraps a YouKuVideoItem as an ad. Shows and clicks request its tracking URLs and send YouKu
 * events.
 */
public class YouKuAdItem extends AdManager.AdItem {

    private YouKuVideoItem item;
    private long firstExposureTime;

    public YouKuAdItem(YouKuVideoItem item) {
        this.item = item;
    }

    @Override
    public String getTitle() {
        return item.getDisplayTitle();
    }

    @Override
    public long getExpireTime() {
        return -1;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getUrl() {
        // Network URLs are resolved through VideoCache. Any other value, including null, is
        // returned unchanged.
        String videoUrl = item.getUrl();
        if (URLUtil.isNetworkUrl(videoUrl)) {
            return VideoCache.getCachedUrl(SystemUtil.getContext(), videoUrl, null);
        } else {
            return videoUrl;
        }
    }

    @Override
    public long getTimestamp() {
        return item.getTimestamp();
    }

    @Override
    public AdContent.ImageInfo getCoverImage() {
        // item.getImages() already returns null for an empty list, so either case yields no cover.
        if (item.getImages() == null || item.getImages().isEmpty()) {
            return null;
        }
        NewsItem.Image cover = item.getImages().get(0);
        return new AdContent.ImageInfo(cover.url, cover.width, cover.height);
    }

    @Override
    public AdContent.ImageInfo[] getImages() {
        // Always returns an array, which is empty when the item has no images.
        List<AdContent.ImageInfo> images = new ArrayList<AdContent.ImageInfo>();
        List<NewsItem.Image> itemImages = item.getImages();
        if (itemImages != null && !itemImages.isEmpty()) {
            for (NewsItem.Image image : itemImages) {
                images.add(new AdContent.ImageInfo(image.url, image.width, image.height));
            }
        }
        return images.toArray(new AdContent.ImageInfo[images.size()]);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getActionText() {
        Context context = SystemUtil.getContext();
        // getDownloadUrl() turns an empty string into null, so an empty download URL gets the
        // website label.
        if (item.getDownloadUrl() != null) {
            return context.getString(R.string.ad_download);
        } else {
            return context.getString(R.string.ad_access_website);
        }
    }

    @Override
    public void handleClick(View view, AdManager.AdItem.Callback listener, final String categoryId,
            final StatsEvent.StatsPlacement statsPlacement) {
        // Without a thumbnail URL the click is dropped entirely: nothing opens, no tracking is
        // sent, and no stats are logged.
        if (TextUtils.isEmpty(item.getThumbnailUrl())) {
            return;
        }
        if (allowClick()) {
            // A listener takes over navigation. The item then opens no page and sends no
            // ad_dl_click event.
            if (listener != null) {
                listener.onAdClick(this, item.getThumbnailUrl());
            } else {
                if (item.getDownloadUrl() != null) {
                    YouKuApi
                            .reportEvent(SystemUtil.getContext(), categoryId, "ad_dl_click", item.trackInfo);
                    EventDispatcher.post(new ArticleOpenEvent(item.getDownloadUrl(),
                            NavigationSource.NavigationSection.News, false));
                } else {
                    EventDispatcher.post(new ArticleOpenEvent(item.getThumbnailUrl(),
                            NavigationSource.NavigationSection.News, false));
                }
            }

            // Click tracking runs whether or not a listener handled the click, but only when click
            // URLs exist.
            if (item.clickUrls != null && !item.clickUrls.isEmpty()) {
                reportUrls(item.clickUrls);
                YouKuApi
                        .reportEvent(SystemUtil.getContext(), categoryId, "ad_click", item.trackInfo);
            }
            DrarinoStatsReporter.logEvent(new StatsEvent(StatsEvent.StatsType.CLICKED_AD,
                    StatsEvent.StatsSource.YOUKU, categoryId, statsPlacement, -1));
        } else {
            DrarinoStatsReporter.logEvent(new StatsEvent(StatsEvent.StatsType.EXCESSIVE_CLICKED_AD,
                    StatsEvent.StatsSource.YOUKU, categoryId, statsPlacement, -1));
        }
    }

    @Override
    public void handleShow(View view, final String categoryId, final StatsEvent.StatsPlacement statsPlacement) {
        // Set only on the first show; later shows keep the original time.
        if (firstExposureTime <= 0) {
            firstExposureTime = System.currentTimeMillis();
        }

        if (allowShow()) {
            // Null and empty view URL lists both skip tracking, but the display stat is still
            // logged.
            if (item.getViewUrls() != null && item.getViewUrls().size() > 0) {
                reportUrls(item.getViewUrls());
                YouKuApi.reportEvent(SystemUtil.getContext(), categoryId, "ad_expose", item.trackInfo);
            }
            DrarinoStatsReporter.logEvent(new StatsEvent(StatsEvent.StatsType.DISPLAY_AD,
                    StatsEvent.StatsSource.YOUKU, categoryId, statsPlacement, -1));
        } else {
            DrarinoStatsReporter.logEvent(new StatsEvent(StatsEvent.StatsType.EXCESSIVE_DISPLAY_AD,
                    StatsEvent.StatsSource.YOUKU, categoryId, statsPlacement, -1));
        }
    }

    @Override
    public AdContent.AdStyle getStyle() {
        // Any template id other than 1, 2, 4, 5, 24 or 25 gives a null style.
        if ((item.getNativeTemplateId() == 1) || (item.getNativeTemplateId() == 4)) {
            return AdContent.AdStyle.YOUKUBIGIMAGE;
        } else if ((item.getNativeTemplateId() == 2) || (item.getNativeTemplateId() == 5)) {
            return AdContent.AdStyle.YOUKUSMALLIMAGE;
        } else if ((item.getNativeTemplateId() == 24) || (item.getNativeTemplateId() == 25)) {
            return AdContent.AdStyle.YOUKUVIDEO;
        } else {
            return null;
        }
    }

    @Override
    public AdContent.AdPlatform getPlatform() {
        return AdContent.AdPlatform.YOUKU;
    }

    /**
     * Requests each tracking URL, ignoring the responses.
     */
    private void reportUrls(List<String> urls) {
        for (String url : urls) {
            // One request per URL. Both handlers are empty, so failures are neither retried nor
            // logged.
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
