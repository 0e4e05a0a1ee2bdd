/*
 * Feed entry parsed from JSON by a lazily created Gson that reads and writes only fields marked
 * with @Expose, so videoId, extra and the click and exposure flags are never filled from JSON nor
 * written out. The item implements NewsItem by mapping its fields onto the interface, and its type
 * string decides whether it counts as an ad or a video. refresh and clear set the clicked or
 * exposed flag and report a click or expose event through YouKuApi, and isFetching reads back the
 * exposure flag. getAdSource returns the shared YouKuAdProvider.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.youku.YouKuApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Item of a YouKu video.
 */
public class YouKuVideoItem implements NewsItem {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("value")
    @Expose
    public String value;

    @SerializedName("duration")
    @Expose
    public int duration;

    /**
     * The image list comes from the JSON key url, while the video url is read from value.
     */
    @SerializedName("url")
    @Expose
    public final List<Image> images = new ArrayList<Image>();

    @SerializedName("furl")
    @Expose
    public String furl;

    /**
     * YouKuAdItem uses this thumbnail url as its click target and skips entries that lack it.
     */
    @SerializedName("turl")
    @Expose
    public String thumbnailUrl;

    // Whether this item has been displayed.
    protected boolean exposed;

    private boolean clicked;

    @SerializedName("publicTime")
    @Expose
    public long publicTime;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("trackInfo")
    @Expose
    public String trackInfo;

    @SerializedName("download_url")
    @Expose
    public String downloadUrl;

    /**
     * Not exposed, so parsing never fills it; refresh and clear report with whatever code has set
     * here.
     */
    public String videoId;

    public String getDownloadUrl() {
        // Null and empty strings both become null, so callers only need to test for null.
        if (TextUtils.isEmpty(downloadUrl)) {
            return null;
        }
        return downloadUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @SerializedName("vurl")
    @Expose
    public List<String> viewUrls = new ArrayList<String>();

    public List<String> getViewUrls() {
        if (viewUrls != null) {
            return viewUrls;
        }
        return null;
    }

    @SerializedName("native_template_id")
    @Expose
    public int nativeTemplateId;

    @SerializedName("curl")
    @Expose
    public List<String> clickUrls = new ArrayList<String>();

    public String getType() {
        return type;
    }

    public int getNativeTemplateId() {
        return nativeTemplateId;
    }

    public boolean isAd() {
        // type must be non-null; a missing type makes equals throw a NullPointerException.
        if (getType().equals("ad")) {
            return true;
        } else {
            return false;
        }
    }

    public String extra = null;

    private static Gson gson;

    /**
     * Builds the shared Gson on first use and reuses it afterwards.
     */
    private static Gson gson() {
        if (gson == null) {
            initGson();
        }
        return gson;
    }

    private static void initGson() {
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public static YouKuVideoItem parseJson(String json) throws JSONException, JsonSyntaxException {
        JsonElement je = new JsonParser().parse(json);
        // A null element is reported with the raw text through Check.fail and yields null instead
        // of an item.
        if (je == null) {
            Check.fail(json);
            return null;
        }
        return parseElement(je);
    }

    public static YouKuVideoItem parseElement(JsonElement je) throws JSONException, JsonSyntaxException {
        // Because the Gson honours only @Expose, unknown JSON keys are ignored and unexposed
        // fields keep their defaults.
        return gson().fromJson(je, YouKuVideoItem.class);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        // getUrl and getUrl2 both return value, just as getSourceName and getSourceName2 both
        // return name.
        return value;
    }

    @Override
    public long getTimestamp() {
        return publicTime;
    }

    @Override
    public String getSourceName() {
        return name;
    }

    @Override
    public String getUrl2() {
        return value;
    }

    @Override
    public String getSourceName2() {
        return name;
    }

    /**
     * The feed names no author and pins no item to the top.
     */
    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public boolean isTop() {
        return false;
    }

    @Override
    public boolean isVideo() {
        // Same null rule as isAd: type must be set, and it decides between video and ad.
        if (getType().equals("video")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getPublishTime() {
        return duration;
    }

    @Override
    public List<Image> getImages() {
        // An empty image list is reported as null, so callers must check for null rather than for
        // emptiness.
        if (images.size() > 0) {
            return images;
        } else {
            return null;
        }
    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public int getCommentCount() {
        return 0;
    }

    @Override
    public SortKey getSortKey() {
        // Each call returns a new key, and compareItems returns 0 for any other key, so all items
        // sort as equal.
        return new ItemComparator();
    }

    class ItemComparator implements SortKey {

        @Override
        public int compareTo(Object another) {
            return compareItems((SortKey) another);
        }

        public int compareItems(SortKey itemKey) {
            return 0;
        }
    }

    @Override
    public DisplayType getDisplayType() {
        return DisplayType.YOUKU_VIDEO;
    }

    public String getId() {
        return id;
    }

    public String getDisplayTitle() {
        return title;
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public boolean isClicked() {
        return clicked;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void refresh() {
        // Marks the item clicked and reports a click event keyed by videoId with the item's track
        // info.
        clicked = true;
        YouKuApi.reportEvent(SystemUtil.getContext(), videoId, "click", trackInfo);
    }

    @Override
    public boolean isFetching() {
        return exposed;
    }

    @Override
    public void clear() {
        // Sets the flag that isFetching reads back, then reports an expose event keyed by videoId.
        exposed = true;
        YouKuApi.reportEvent(SystemUtil.getContext(), videoId, "expose", trackInfo);
    }

    public String toJson() {
        // Only @Expose fields are written, so the flags, videoId and extra are left out of the
        // JSON.
        return gson().toJson(this);
    }

    @Override
    public AdSource getAdSource() {
        // Returns the shared provider, creating it with the context from SystemUtil if none exists
        // yet.
        return YouKuAdProvider.getInstance(SystemUtil.getContext());
    }
}
