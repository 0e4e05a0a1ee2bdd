/*
 * Represents one ad from the Baidu feed reply as an AdEventBus.AdEvent whose exposed fields Gson
 * fills in. The getters adapt those fields to the ad interface, give null, -1 or 0 for data the
 * feed lacks, and always report a big-image style on the Baidu platform. registerView carries out
 * a click and reportExposure records a display. Both first ask the inherited allowClick() or
 * allowShow() and log a stats event either way, as a normal or an excessive event.
 */
package com.opera.newsflow.sourceadapter.baidu;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.List;

import org.apache.http.Header;

import unnamed.AdEventBus;
import unnamed.AdObject;
import unnamed.AdStatsEvent;
import unnamed.BrowserController;
import unnamed.NavigationRequest;

public class BaiduADItem extends AdEventBus.AdEvent {
    /**
     * Ad image size from the feed's "size" object. When that object is absent the image getters
     * report 0 for both.
     */
    public static class Size {
        @Expose
        @SerializedName("width")
        int width;

        @Expose
        @SerializedName("height")
        int height;
    }

    @Expose
    @SerializedName("winNoticeUrl")
    protected List<String> winNoticeUrls;

    @Expose
    @SerializedName("clickUrl")
    protected String clickUrl;

    @Expose
    @SerializedName("imageSrc")
    protected String imageUrl;

    @Expose
    @SerializedName("title")
    protected String title;

    @Expose
    @SerializedName("description")
    protected String description;

    @Expose
    @SerializedName("size")
    protected Size size;

    /**
     * Gson builds this class through its no-argument constructor, so for parsed ads this records
     * the parse time, on the elapsed-time clock that the pools age ads by.
     */
    private long createTime = SystemClock.elapsedRealtime();

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getLoadTime() {
        return createTime;
    }

    /**
     * The feed gives no lifetime, so the pool's own one applies.
     */
    @Override
    public long getExpireTime() {
        return -1;
    }

    /**
     * The feed gives no ad id, icon, button text or video.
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
    public String getActionText() {
        return null;
    }

    @Override
    public boolean isVideoAd() {
        return false;
    }

    @Override
    public AdObject.ImageInfo getImage() {
        // Builds a new ImageInfo on each call from the URL and the size, or 0 by 0 without a size.
        return new AdObject.ImageInfo(imageUrl, getImageWidth(), getImageHeight());
    }

    @Override
    public AdObject.ImageInfo[] getImages() {
        // The array always holds exactly one element, the getImage() result.
        return new AdObject.ImageInfo[] {getImage()};
    }

    private int getImageHeight() {
        return size != null ? size.height : 0;
    }

    private int getImageWidth() {
        return size != null ? size.width : 0;
    }

    public String getWebUrl() {
        return null;
    }

    public String getDescription() {
        return description;
    }

    public String getSourceName() {
        // Resolved from string resources through the app context on each call.
        return SystemUtil.getContext().getString(R.string.ad_access_website);
    }

    /**
     * An ad is usable only with a size object, a non-empty image URL and a non-empty click URL.
     */
    public boolean isValid() {
        return size != null
                && !TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(clickUrl);
    }

    @Override
    public void registerView(View view, AdEventBus.AdEvent.Callback callback, final String bdChannelId, final AdStatsEvent.AdLocation adLocation) {
        // Handles the click at once rather than attaching a listener, and view is not used.
        // Nothing happens without a click URL. A given callback decides how to open the URL;
        // otherwise a News navigation request is posted.
        if (!TextUtils.isEmpty(clickUrl)) {
            if (allowClick()) {
                if(callback != null) {
                    callback.onClick(this, clickUrl);
                }
                else {
                    EventDispatcher.post(new NavigationRequest(clickUrl, BrowserController.OpenSource.News, false));
                }

                DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD, AdStatsEvent.AdSource.BAIDU_CPU,
                                                    bdChannelId, adLocation, -1));
            } else {
                DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_CLICKED_AD, AdStatsEvent.AdSource.BAIDU_CPU,
                        bdChannelId, adLocation, -1));
            }
        }
    }

    @Override
    public void reportExposure(View view, String bdChannelId, AdStatsEvent.AdLocation adLocation) {
        if (allowShow()) {
            // Each win-notice URL is pinged with its own AsyncHttpClient GET, and replies and
            // failures are ignored.
            if (winNoticeUrls != null && !winNoticeUrls.isEmpty()) {
                for (String url: winNoticeUrls) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.get(url, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            //Do nothing.
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            //Do nothing.
                        }
                    });
                }
            }

            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD, AdStatsEvent.AdSource.BAIDU_CPU,
                                                    bdChannelId, adLocation, -1));
        } else {
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.EXCESSIVE_DISPLAY_AD, AdStatsEvent.AdSource.BAIDU_CPU,
                                                    bdChannelId, adLocation, -1));
        }
    }

    @Override
    public AdObject.AdStyle getStyle() {
        return AdObject.AdStyle.BIGIMAGE;
    }

    @Override
    public AdObject.AdPlatform getPlatform() {
        return AdObject.AdPlatform.BAIDU;
    }

    public long getPosition() {
        return -1;
    }

    @Override
    public String toString() {
        return "BaiduAD title: " + getTitle();
    }
}
