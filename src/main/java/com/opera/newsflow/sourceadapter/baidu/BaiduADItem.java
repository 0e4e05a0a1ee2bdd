package com.opera.newsflow.sourceadapter.baidu;

import android.text.TextUtils;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.List;

import org.apache.http.Header;

import unnamed.AdEventBus;
import unnamed.AdObject;
import unnamed.AdStatsEvent;
import unnamed.AsyncWebClient;
import unnamed.BrowserController;
import unnamed.ByteResponseHandler;
import unnamed.NavigationRequest;

public class BaiduADItem extends AdEventBus.AdEvent {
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
     * the parse time.
     */
    private long createTime = System.currentTimeMillis();

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public AdObject.ImageInfo getImage() {
        return new AdObject.ImageInfo(imageUrl, getImageWidth(), getImageHeight());
    }

    @Override
    public AdObject.ImageInfo[] getImages() {
        // This ad type always has exactly one image.
        return new AdObject.ImageInfo[] {getImage()};
    }

    /**
     * A missing size object gives 0 for both dimensions.
     */
    private int getImageHeight() {
        return size != null ? size.height : 0;
    }

    private int getImageWidth() {
        return size != null ? size.width : 0;
    }

    @Override
    public String getWebUrl() {
        // There is no web URL; clicks go through clickUrl instead.
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getSourceName() {
        return SystemUtil.getContext().getString(R.string.ad_access_website);
    }

    /**
     * An ad is usable only with a size, an image URL and a click URL. Title and description may be
     * empty.
     */
    @Override
    public boolean isValid() {
        return size != null
                && !TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(clickUrl);
    }

    @Override
    public void onAdClick(View view, AdEventBus.AdEvent.Callback callback, final String bdChannelId, final AdStatsEvent.AdLocation adLocation) {
        // With no click URL a click does nothing at all, and no statistics are logged.
        if (!TextUtils.isEmpty(clickUrl)) {
            // When allowClick refuses, nothing is opened and only an excessive-click event is
            // logged.
            if (allowClick()) {
                // A supplied callback takes over navigation; without one, a NavigationRequest is
                // posted.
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
    public void onAdShow(View view, String bdChannelId, AdStatsEvent.AdLocation adLocation) {
        // Win notices are sent only for permitted shows, and a refused show logs only an
        // excessive-display event.
        if (allowShow()) {
            if (winNoticeUrls != null && !winNoticeUrls.isEmpty()) {
                for (String url: winNoticeUrls) {
                    // One GET per notice URL, each on its own client. Both success and failure
                    // responses are ignored.
                    AsyncWebClient client = new AsyncWebClient();
                    client.get(url, new ByteResponseHandler() {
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
    public AdObject.AdPlatform getSource() {
        return AdObject.AdPlatform.BAIDU;
    }

    @Override
    public long getPosition() {
        return -1;
    }

    @Override
    public String toString() {
        return "BaiduAD title: " + getTitle();
    }
}
