/*
 * Wraps one article read from a JSON feed as a NewsItem. fromJson2 and fromJson3 build it through
 * a lazily created Gson that reads only @Expose fields. The getters map those fields onto the
 * NewsItem accessors, and getSourceName writes the item back out through the same Gson. The shared
 * static Gson is the only state kept across instances.
 */
package com.opera.newsflow.sourceadapter.renmin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.DateUtil;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdSource;
import unnamed.RenminSource;

/**
 * News item read from JSON. The isread and exposure flags are exposed fields, so getSourceName() after
 * refresh() or clear() keeps them set.
 */
public class RenminNewsItem implements NewsItem {

    /**
     * Shared by every instance and stays null until getGson() first runs initGson().
     */
    private static Gson gson;

    @Expose
    @SerializedName("isread")
    protected boolean isRead;

    @Expose
    @SerializedName("exposure")
    protected boolean exposed;

    @Expose
    @SerializedName("articleId")
    String articleId;

    @Expose
    @SerializedName("title")
    String title;

    @Expose
    @SerializedName("detailUrl")
    String detailUrl;

    @Expose
    @SerializedName("source")
    String source;

    @Expose
    @SerializedName("pubTime")
    String pubTime;

    @Expose
    @SerializedName("type")
    String type;

    @Expose
    @SerializedName("videoInfo")
    VideoInfo videoInfo;

    /**
     * Starts empty, so a feed without coverImages yields an empty list. An explicit null in the
     * JSON replaces it, which is why the image getters check for null.
     */
    @Expose
    @SerializedName("coverImages")
    List<String> coverImages = new ArrayList<>();

    /**
     * Created on first use and then reused for both parsing and getSourceName().
     */
    private static Gson getGson() {
        if (gson == null) {
            initGson();
        }
        return gson;
    }

    private static void initGson() {
        // Only @Expose fields take part in parsing and in getSourceName(). The nested VideoInfo
        // follows the same rule, so its videoDuration is annotated too.
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    public static RenminNewsItem fromJson2(String json) {
        return getGson().fromJson(json, RenminNewsItem.class);
    }

    public static RenminNewsItem fromJson3(JsonElement element) {
        return getGson().fromJson(element, RenminNewsItem.class);
    }

    @Override
    public String getTitle() {
        // Returns the articleId field as read from JSON.
        return articleId;
    }

    @Override
    public String getTitle2() {
        return "";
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
    public DisplayType getDisplayType() {
        return DisplayType.DEFAULT;
    }

    @Override
    public String getAuthor() {
        // Yields the first cover image URL, or null when the list is null or empty.
        if (coverImages != null && coverImages.size()>0) {
            return coverImages.get(0);
        }

        return null;
    }

    @Override
    public List<Image> getImages() {
        List<Image> result = new ArrayList<>();
        // A null or empty cover list gives null rather than an empty list. Otherwise each URL
        // becomes one Image in feed order, so two URLs give two Images.
        if (coverImages != null && coverImages.size()>0) {
            for (int i = 0; i < coverImages.size(); i++) {
                result.add(new Image(coverImages.get(i)));
            }
            return result;
        }
        return null;
    }

    @Override
    public long getTimestamp() {
        // Turning the pubTime string into a number is left to DateUtil.parseTime.
        return DateUtil.parseTime(pubTime);
    }

    @Override
    public long getPublishTime() {
        // Integer division drops the remainder, so a videoDuration of 90500 gives 90.
        return videoInfo.videoDuration / 1000;
    }

    @Override
    public boolean isVideo() {
        // Only a type string of exactly "3" counts as video, and a missing type gives false.
        return null != type && type.equals("3");
    }

    @Override
    public String getUrl() {
        // Returns the title field.
        return title;
    }

    @Override
    public String getUrl2() {
        return detailUrl;
    }

    @Override
    public int getCommentCount() {
        return 0;
    }

    @Override
    public boolean isSticky() {
        return isRead;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void refresh() {
        // Marks the item as read, and isSticky() reports this flag from then on.
        isRead = true;
    }

    @Override
    public boolean isFetching() {
        return exposed;
    }

    @Override
    public void clear() {
        // Sets the exposure flag that isFetching() returns.
        exposed = true;
    }

    @Override
    public boolean isTop() {
        return false;
    }

    /**
     * 序列化为JSON字符串
     */
    @Override
    public String getSourceName() {
        return getGson().toJson(this);
    }

    @Override
    public AdSource getAdSource() {
        return RenminSource.getInstance(SystemUtil.getContext());
    }

    @Override
    public SortKey getSortKey() {
        // Creates a fresh key on each call; PositionComparator decides how keys order.
        return new PositionComparator();
    }

    class PositionComparator implements SortKey {

        @Override
        public int compareTo(Object another) {
            Check.isTrue(another instanceof PositionComparator);
            PositionComparator positionComparator = (PositionComparator) another;
            // Both positions come from getCommentCount(), which here always returns 0, so any two
            // keys compare as equal (0).
            return getPosition() - positionComparator.getPosition();
        }

        private int getPosition() {
            return getCommentCount();
        }
    }

    static class VideoInfo {
        /**
         * Maps the nested videoInfo object, whose videoDuration getPublishTime() reads.
         */
        @Expose
        @SerializedName("videoDuration")
        int videoDuration;
    }
}
