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
 * One article of a UC channel as UcChannelNewsApi reads it. Articles with ad show or click URLs
 * are ads.
 */
public class UcNewsItem implements NewsItem {
    private static Gson gson;

    @Expose
    @SerializedName("itemId")
    public String itemId;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("linkUrl")
    public String linkUrl;
    @Expose
    @SerializedName("summary")
    public String summary;
    @Expose
    @SerializedName("itemType")
    public int itemType;
    @Expose
    @SerializedName("styleType")
    public int styleType;
    @Expose
    @SerializedName("publishTime")
    public long publishTime;
    @Expose
    @SerializedName("sourceName")
    public String sourceName;
    @Expose
    @SerializedName("commentCount")
    public int commentCount;
    @Expose
    @SerializedName("showImpressionUrl")
    public String showImpressionUrl;
    @Expose
    @SerializedName("thumbnails")
    public List<Image> thumbnails = new ArrayList<Image>();
    /**
     * The length of the article's video; 0 without one.
     */
    @Expose
    @SerializedName("sortValue")
    public int sortValue;
    @Expose
    @SerializedName("clickAdUrls")
    public List<String> clickAdUrls = new ArrayList<String>();
    @Expose
    @SerializedName("showAdUrls")
    public List<String> showAdUrls = new ArrayList<String>();
    @Expose
    @SerializedName("downloadUrl")
    public String downloadUrl;
    @Expose
    @SerializedName("read")
    boolean read;
    @Expose
    @SerializedName("exposure")
    boolean exposure;
    /**
     * The source that loaded the item; not stored, so a stored item answers the UC source.
     */
    private transient AdSourceFactory.AdSourceType sourceType = AdSourceFactory.AdSourceType.UC;

    private static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        }
        return gson;
    }

    public static UcNewsItem parseJson(String json) {
        return getGson().fromJson(json, UcNewsItem.class);
    }

    void setSourceType(AdSourceFactory.AdSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isAd() {
        return (clickAdUrls != null && !clickAdUrls.isEmpty()) || (showAdUrls != null && !showAdUrls.isEmpty());
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return linkUrl;
    }

    @Override
    public String getTitle2() {
        return title;
    }

    @Override
    public String getUrl2() {
        return linkUrl;
    }

    @Override
    public long getTimestamp() {
        return publishTime;
    }

    @Override
    public String getSourceName2() {
        return sourceName;
    }

    /**
     * The item's own JSON, read and exposure flags included, so it survives a round trip through
     * parseJson.
     */
    @Override
    public String getSourceName() {
        return getGson().toJson(this);
    }

    @Override
    public String getDescription() {
        return summary;
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    @Override
    public List<Image> getImages() {
        return thumbnails;
    }

    @Override
    public boolean isSticky() {
        return read;
    }

    @Override
    public String getAuthor() {
        return sourceName;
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
        return !TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(linkUrl);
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
        return sortValue > 0;
    }

    @Override
    public long getPublishTime() {
        return sortValue;
    }

    @Override
    public AdSource getAdSource() {
        return AdSourceFactory.create(SystemUtil.getContext(), sourceType);
    }

    /**
     * Newer articles first.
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
