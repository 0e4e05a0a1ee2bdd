/*
 * Holds one news item read from JSON, where Gson fills only the @Expose fields, matched by their
 * serialized names. One static Gson, built on first use, serves both parse methods and
 * getSourceName, so the JSON that getSourceName writes uses the same keys the parse methods read.
 * refresh and clear only ever set the read and exposure flags to true, and isSticky and isFetching
 * report them back. Ordering goes through a fresh inner comparator from getSortKey, which compares
 * rcmdIndex values.
 */
package com.opera.newsflow.sourceadapter.drarino;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import unnamed.AdSource;
import unnamed.NewsFeedSource;

public class DrarinoNewsItem implements NewsItem{
    private static Gson gson;

    @Expose
    @SerializedName("id")
    public String itemId;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("images")
    public final List<Image> images = new ArrayList<Image>();

    @Expose
    @SerializedName("label")
    public String label;

    @Expose
    @SerializedName("source")
    public String source;

    @Expose
    @SerializedName("url")
    public String url;

    /**
     * A missing "ts" key leaves this at 0.
     */
    @Expose
    @SerializedName("ts")
    public long timestamp;

    @Expose
    @SerializedName("comment_count")
    public int commentCount;

    @Expose
    @SerializedName("read")
    public boolean read;
    
    @Expose
    @SerializedName("rcmd_index")
    public double rcmdIndex;
    
    /**
     * The constructor sets this, and isValid returns it; JSON with a "recommend" key overwrites it
     * after construction.
     */
    @Expose
    @SerializedName("recommend")
    public boolean recommend;
    
    @Expose
    @SerializedName("ctype")
    public int contentType;

    @Expose
    @SerializedName("exposure")
    public boolean exposure;

    @Expose
    @SerializedName("seq")
    public long sequence;

    private static Gson getGson() {
        if (gson == null) {
            initGson();
        }
        return gson;
    }

    private static void initGson() {
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    public static DrarinoNewsItem fromJsonString(String jsonStr)
            throws JSONException, JsonSyntaxException {
        
        // Malformed input throws JsonSyntaxException out of this method; the null check covers
        // only a parser that returns nothing.
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(jsonStr);
        if (element == null) {
            Check.fail(jsonStr);
            return null;
        }
        return fromJsonElement(element);
    }

    public static DrarinoNewsItem fromJsonElement(JsonElement jsonElement)
            throws JSONException, JsonSyntaxException {
        // JSON keys with no matching exposed field are ignored, and exposed fields whose keys are
        // absent keep their constructor values.
        return getGson().fromJson(jsonElement, DrarinoNewsItem.class);
    }

    /**
     * Gson uses this no-argument constructor when parsing, so every parsed item starts with
     * recommend false before the JSON values are applied.
     */
    public DrarinoNewsItem() {
        this(false);
    }

    public DrarinoNewsItem(boolean recommend) {
        this.recommend = recommend;
    }
    
    @Override
    public String getTitle() {
        return itemId;
    }

    @Override
    public String getUrl2() {
        return url;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getSourceName2() {
        return source;
    }

    @Override
    public String getUrl() {
        return title;
    }

    @Override
    public String getTitle2() {
        return "";
    }

    @Override
    public boolean isTop() {
        return false;
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    @Override
    public List<Image> getImages() {
        return images;
    }

    @Override
    public String getDescription() {
        return label;
    }

    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public boolean isSticky() {
        return read;
    }
    
    @Override
    public void refresh() {
        read = true;
    }
    
    @Override
    public long getPublishTime() {
        return -1;
    }

    @Override
    public boolean isVideo() {
        return false;
    }
    
    @Override
    public SortKey getSortKey() {
        // Each call returns a new key; because the key is an inner class, it reads this item's
        // rcmdIndex at comparison time rather than keeping a copy.
        return new RcmdIndexComparator();
    }

    class RcmdIndexComparator implements SortKey {
        @Override
        public int compareTo(Object object) {
            // A key from another SortKey implementation passes the assert in compareRcmdIndex and
            // then fails its cast.
            SortKey another = (SortKey) object;
            return compareRcmdIndex(another);
        }

        public int compareRcmdIndex(SortKey another) {
            Check.assertTrue(another instanceof RcmdIndexComparator);
            RcmdIndexComparator temp = (RcmdIndexComparator) another;
            // A higher rcmdIndex gives a positive result, a lower one a negative result, equal gives 0.
            return Double.compare(getRcmdIndex(), temp.getRcmdIndex());
        }
        
        private double getRcmdIndex() {
            return rcmdIndex;
        }
    }

    @Override
    public DisplayType getDisplayType() {
        // For example, contentType 9 gives BIG_IMAGE, 8 gives STICK_TOP, and 0 or any other value
        // falls through to DEFAULT.
        switch (contentType) {
            case 9: 
                // big picture article
                return DisplayType.BIG_IMAGE;
            case 8: 
                return DisplayType.STICK_TOP;
            default:
                break;
        }
        return DisplayType.DEFAULT;
    }

    @Override
    public boolean isValid() {
        return recommend;
    }
    
    @Override
    public String getSourceName() {
        // Serializes every exposed field, including the read and exposure flags, so those flags
        // survive a round trip through fromJsonString.
        return getGson().toJson(this);
    }

    @Override
    public AdSource getAdSource() {
        // Looks up the source again on every call, using the application context.
        return NewsFeedSource.getInstance(SystemUtil.getContext());
    }

    @Override
    public boolean isFetching() {
        return exposure;
    }

    @Override
    public void clear() {
        // Only sets the flag that isFetching reports; no other field changes.
        exposure = true;
    }
}
