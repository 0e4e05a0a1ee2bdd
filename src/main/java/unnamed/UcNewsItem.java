package unnamed;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One article of a UC channel as UcChannelNewsApi reads it. Articles with ad show or click URLs
 * are ads.
 */
public class UcNewsItem extends JsonNewsItem {
    @Expose
    @SerializedName("itemId")
    public String itemId;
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
    /**
     * The source that loaded the item; not stored, so a stored item answers the UC source.
     */
    private transient AdSourceFactory.AdSourceType sourceType = AdSourceFactory.AdSourceType.UC;

    public static UcNewsItem parseJson(String json) {
        return fromJson(json, UcNewsItem.class);
    }

    void setSourceType(AdSourceFactory.AdSourceType sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public boolean isAd() {
        return (clickAdUrls != null && !clickAdUrls.isEmpty()) || (showAdUrls != null && !showAdUrls.isEmpty());
    }

    @Override
    public String getId() {
        return itemId;
    }

    @Override
    public List<String> getShowUrls() {
        return showAdUrls;
    }

    @Override
    public List<String> getClickUrls() {
        return clickAdUrls;
    }

    @Override
    public String getUrl() {
        return linkUrl;
    }

    @Override
    public String getSourceName2() {
        return sourceName;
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
    public boolean isValid() {
        return !TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(linkUrl);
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
}
