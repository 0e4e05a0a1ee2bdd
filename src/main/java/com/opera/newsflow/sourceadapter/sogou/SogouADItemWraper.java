/*
 * Adapts a SogouNewsItem into the AdEventBus.AdEvent form used by the ad code; SogouApi wraps the
 * items whose isAd() is true. Most getters forward to the wrapped item or return fixed "not
 * provided" values, and getStyle picks a layout from the style string and image count.
 * registerView handles a click at once, either through the callback or by posting a navigation
 * request, then calls refresh() on the item and logs stats. reportExposure calls clear() and logs
 * a display. The base class's allowClick() and allowShow() gate both methods.
 */
package com.opera.newsflow.sourceadapter.sogou;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdEventBus;
import unnamed.AdObject;
import unnamed.AdStatsEvent;
import unnamed.BrowserController;
import unnamed.NavigationRequest;

public class SogouADItemWraper extends AdEventBus.AdEvent {
    private SogouNewsItem newsItem;
    /**
     * Fixed at construction from elapsedRealtime(), a clock counted from boot that wall-clock
     * changes don't move.
     */
    private final long loadTime = SystemClock.elapsedRealtime();

    public SogouADItemWraper(SogouNewsItem newsItem) {
        this.newsItem = newsItem;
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

    /**
     * The feed gives no ad id, icon or video.
     */
    @Override
    public String getAdId() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public boolean isVideoAd() {
        return false;
    }

    @Override
    public String getTitle() {
        // The ad title is the item's getUrl() value. isValid() and toString() also read it through
        // this method.
        return newsItem.getUrl();
    }

    public long getTimestamp() {
        return newsItem.getTimestamp();
    }

    public String getDateText() {
        return null;
    }

    public long getDuration() {
        return -1;
    }

    @Override
    public AdObject.ImageInfo getImage() {
        List<NewsItem.Image> images = newsItem.getImages();
        // Only a single-image item yields an image here; no images, or three for a THREEIMAGE
        // layout, give null.
        if (images == null || images.size() != 1) {
            return null;
        }
        NewsItem.Image sogouImage = images.get(0);
        return new AdObject.ImageInfo(sogouImage.url, sogouImage.width, sogouImage.height);
    }

    @Override
    public AdObject.ImageInfo[] getImages() {
        List<AdObject.ImageInfo> imageInfoList = new ArrayList<>();

        // Copies every image with its URL and size, keeping their order, for multi-image layouts.
        for (NewsItem.Image image : newsItem.getImages()) {
            imageInfoList.add(new AdObject.ImageInfo(image.url, image.width, image.height));
        }
        return imageInfoList.toArray(new AdObject.ImageInfo[imageInfoList.size()]);
    }

    public String getSubtitle() {
        return newsItem.getTitle2();
    }

    @Override
    public String getActionText() {
        return newsItem.action;
    }

    public boolean isValid() {
        // Valid only with at least one image, a non-empty click URL and a non-empty title.
        return newsItem.getImages().size() > 0 && !TextUtils.isEmpty(newsItem.getUrl2()) && !TextUtils.isEmpty(getTitle());
    }

    @Override
    public AdObject.AdStyle getStyle() {
        // Matching ignores case and needs an image count that fits the style. For example, "THREE"
        // with 3 images gives THREEIMAGE, but "three" with 2 images, or an empty style, falls
        // through to ICON.
        if (!TextUtils.isEmpty(newsItem.style)) {
            if (newsItem.style.equalsIgnoreCase("one") && null != newsItem.getImages() && newsItem.getImages().size() == 1) {
                return AdObject.AdStyle.ICON;
            } else if (newsItem.style.equalsIgnoreCase("big") && null != newsItem.getImages() && newsItem.getImages().size() == 1) {
                return AdObject.AdStyle.BIGIMAGE;
            } else if (newsItem.style.equalsIgnoreCase("three") && null != newsItem.getImages() && newsItem.getImages().size() == 3) {
                return AdObject.AdStyle.THREEIMAGE;
            }
        }
        return AdObject.AdStyle.ICON;
    }

    @Override
    public AdObject.AdPlatform getPlatform() {
        return AdObject.AdPlatform.SOGOU;
    }
    public String getClickUrl() {
        return newsItem.getUrl2();
    }

    @Override
    public void registerView(View view, final Callback callback, String channelName, AdStatsEvent.AdLocation location) {
        // Without a click URL there is nothing to open, so nothing is logged either.
        if (TextUtils.isEmpty(getClickUrl())) {
            return;
        }
        // When the base class refuses the click, it is logged as excessive, and neither the
        // callback nor navigation runs.
        if (!allowClick()) {
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_CLICKED_AD, AdStatsEvent.AdSource.SOGOU, channelName, location, -1));
            return;
        }
        // A supplied callback takes over opening the URL. Otherwise the page opens through a
        // NavigationRequest posted on the EventDispatcher.
        if (null != callback) {
            callback.onClick(SogouADItemWraper.this, newsItem.getUrl2());
        } else {
            EventDispatcher.post(new NavigationRequest(getClickUrl(),
                    BrowserController.OpenSource.News, false));
        }
        // refresh() is called on the wrapped item only after a permitted click, before CLICKED_AD
        // is logged.
        newsItem.refresh();
        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD, AdStatsEvent.AdSource.SOGOU, channelName, location, -1));

    }

    @Override
    public void reportExposure(View view, String channelName, AdStatsEvent.AdLocation location) {
        // An exposure the base class refuses is logged as excessive, and the item's clear() is
        // skipped.
        if (!allowShow()) {
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_DISPLAY_AD, AdStatsEvent.AdSource.SOGOU, channelName, location, -1));
            return;
        }
        newsItem.clear();
        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD, AdStatsEvent.AdSource.SOGOU, channelName, location, -1));
    }

    @Override
    public String toString() {
        return "Sogou AD title: " + getTitle();
    }
}
