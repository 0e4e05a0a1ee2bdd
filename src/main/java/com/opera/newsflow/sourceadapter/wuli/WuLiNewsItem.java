/*
 * Holds one news entry parsed from JSON and exposes it through the NewsItem interface. All
 * instances share one lazily created Gson that maps only the @Expose fields, so
 * fromJson8/fromJson9 and getSourceName read and write the same field set. Two flags, read and
 * exposure, start false and are turned on by refresh and clear. isSticky and isFetching report
 * them back.
 */
package com.opera.newsflow.sourceadapter.wuli;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdSource;
import unnamed.WuLiAdProvider;

public class WuLiNewsItem implements NewsItem {
    private static Gson gson;
    @Expose
    @SerializedName("origin")
    protected String origin;
    @Expose
    @SerializedName("read")
    protected boolean read;
    @Expose
    @SerializedName("exposure")
    protected boolean exposure;
    @Expose
    @SerializedName("publishTime")
    protected long publishTime;
    @Expose
    @SerializedName("shareLink")
    protected String shareLink;
    @Expose
    @SerializedName("messageId")
    String messageId;
    @Expose
    @SerializedName("imageDTOList")
    ArrayList<Image> images = new ArrayList();
    @Expose
    @SerializedName("summary")
    String summary;
    @Expose
    @SerializedName("title")
    String title;

    private static Gson getGson() {
        if (gson == null) {
            initGson();
        }
        return gson;
    }

    private static void initGson() {
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * Parses a JSON string into a new item. Keys the item does not map are ignored, and mapped
     * keys that are absent keep their field defaults.
     */
    public static WuLiNewsItem fromJson8(String json) {
        return (WuLiNewsItem) getGson().fromJson(json, WuLiNewsItem.class);
    }

    public static WuLiNewsItem fromJson9(JsonElement json) {
        return (WuLiNewsItem) getGson().fromJson(json, WuLiNewsItem.class);
    }

    @Override
    public String getTitle() {
        return this.messageId;
    }

    @Override
    public String getUrl() {
        return this.title;
    }

    @Override
    public String getTitle2() {
        return this.summary;
    }

    @Override
    public String getUrl2() {
        return this.shareLink;
    }

    @Override
    public long getTimestamp() {
        return this.publishTime;
    }

    @Override
    public String getSourceName2() {
        return this.origin;
    }

    @Override
    public String getSourceName() {
        // Serialises the exposed fields back to JSON, including the current read and exposure
        // flags. Passing the result to fromJson8 rebuilds an item with the same state.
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
        return this.images;
    }

    @Override
    public boolean isSticky() {
        return this.read;
    }

    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public void refresh() {
        // After this, isSticky returns true. Nothing in this class sets the flag back, and
        // getSourceName writes it out, so it survives a round trip through JSON.
        this.read = true;
    }

    @Override
    public boolean isFetching() {
        return this.exposure;
    }

    @Override
    public void clear() {
        // After this, isFetching returns true. Like read, the flag is serialised and so is kept
        // when the item is rebuilt from getSourceName's output.
        this.exposure = true;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public SortKey getSortKey() {
        // Returns a new key on each call. Its compare returns 0 against every key, so this key
        // never places one item ahead of another.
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
        return false;
    }

    @Override
    public long getPublishTime() {
        return -1;
    }

    @Override
    public AdSource getAdSource() {
        // Looked up from the application context on every call instead of being stored on the
        // item.
        return WuLiAdProvider.getInstance(SystemUtil.getContext());
    }

    class Ordering implements SortKey {
        @Override
        public int compareTo(Object into) {
            // The cast requires the argument to be a SortKey; passing any other object throws
            // ClassCastException.
            return compare(((SortKey) into));
        }

        public int compare(SortKey into) {
            return 0;
        }
    }
}
