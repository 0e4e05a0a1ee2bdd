package unnamed;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the Weiwang feed, news or ad, as its JSON gives it.
 */
public class ReportedAdNewsItem extends JsonNewsItem {
    @Expose
    @SerializedName("id")
    String id;
    @Expose
    @SerializedName("url")
    String url;
    @Expose
    @SerializedName("source")
    String source;
    @Expose
    @SerializedName("images")
    List<Image> images = new ArrayList<>();
    @Expose
    @SerializedName("type")
    String type;
    @Expose
    @SerializedName("videoId")
    String videoId;
    @Expose
    @SerializedName("videoUrl")
    String videoUrl;
    @Expose
    @SerializedName("showUrls")
    List<String> showUrls = new ArrayList<>();
    @Expose
    @SerializedName("clickUrls")
    List<String> clickUrls = new ArrayList<>();

    public static ReportedAdNewsItem fromJson(String json) {
        return fromJson(json, ReportedAdNewsItem.class);
    }

    @Override
    public boolean isAd() {
        return "ad".equals(type);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public List<String> getShowUrls() {
        return showUrls;
    }

    @Override
    public List<String> getClickUrls() {
        return clickUrls;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getSourceName2() {
        return source;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getCommentCount() {
        return 0;
    }

    @Override
    public List<Image> getImages() {
        return images;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(url);
    }

    @Override
    public boolean isVideo() {
        return !TextUtils.isEmpty(videoId);
    }

    @Override
    public long getPublishTime() {
        return publishTime;
    }

    @Override
    public AdSource getAdSource() {
        return WeiwangAdProvider.getInstance(SystemUtil.getContext());
    }
}
