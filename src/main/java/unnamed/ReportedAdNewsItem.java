package unnamed;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the Weiwang feed, news or ad, as its JSON gives it. Ads carry the URLs that their
 * shows and clicks report to.
 */
public class ReportedAdNewsItem implements NewsItem {
    private static Gson gson;
    @Expose
    @SerializedName("id")
    String id;
    @Expose
    @SerializedName("title")
    String title;
    @Expose
    @SerializedName("url")
    String url;
    @Expose
    @SerializedName("source")
    String source;
    @Expose
    @SerializedName("publishTime")
    long publishTime;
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
    @Expose
    @SerializedName("read")
    boolean read;
    @Expose
    @SerializedName("exposure")
    boolean exposure;

    private static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        }
        return gson;
    }

    public static ReportedAdNewsItem fromJson(String json) {
        return getGson().fromJson(json, ReportedAdNewsItem.class);
    }

    public boolean isAd() {
        return "ad".equals(type);
    }

    public String getId() {
        return id;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public List<String> getShowUrls() {
        return showUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getTitle2() {
        return title;
    }

    @Override
    public String getUrl2() {
        return url;
    }

    @Override
    public long getTimestamp() {
        return publishTime;
    }

    @Override
    public String getSourceName2() {
        return source;
    }

    /**
     * The item's own JSON, read and exposure flags included, so it survives a round trip through
     * fromJson.
     */
    @Override
    public String getSourceName() {
        return getGson().toJson(this);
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
    public boolean isSticky() {
        return read;
    }

    @Override
    public String getAuthor() {
        return source;
    }

    @Override
    public void refresh() {
        read = true;
    }

    @Override
    public boolean isFetching() {
        return exposure;
    }

    @Override
    public void clear() {
        exposure = true;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(url);
    }

    @Override
    public SortKey getSortKey() {
        return new Ordering();
    }

    @Override
    public DisplayType getDisplayType() {
        return DisplayType.DEFAULT;
    }

    @Override
    public boolean isTop() {
        return false;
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

    /**
     * Newer entries first.
     */
    class Ordering implements SortKey {
        @Override
        public int compareTo(Object into) {
            return into instanceof Ordering ? Long.compare(((Ordering) into).time(), time()) : 0;
        }

        long time() {
            return publishTime;
        }
    }
}
