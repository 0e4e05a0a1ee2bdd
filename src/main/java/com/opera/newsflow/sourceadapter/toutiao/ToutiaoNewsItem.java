/*
 * Maps one news entry from JSON with Toutiao field names onto the NewsItem interface, using a Gson
 * built on first use that reads and writes only @Expose fields. fromJson6 parses a string into a
 * tree and hands it to fromJson7, and getSourceName serializes the item back with the same Gson,
 * so the read and exposure flags set by refresh and clear travel with it. Most accessors return
 * parsed fields unchanged. getImages chooses among three image lists, and ItemComparator orders
 * items first by a hot label and then by comment count.
 */
package com.opera.newsflow.sourceadapter.toutiao;

import android.content.Context;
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
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import unnamed.AdSource;
import unnamed.ToutiaoProvider;

public class ToutiaoNewsItem implements NewsItem {
    private static Gson gson;
    /**
     * Localized hot label text, loaded from resources at the first comparison and shared by all
     * items.
     */
    private static String hotLabelText;
    private static Gson getGson() {
        if (gson == null) {
            initGson();
        }
        return gson;
    }

    private static void initGson() {
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    @Override
    public String getSourceName() {
        return getGson().toJson(this);
    }

    public boolean isValid2() {
        // Needs a non-zero group_id and a non-empty article_url.
        return 0 != groupId && !TextUtils.isEmpty(articleUrl);
    }

    @Override
    public boolean isTop() {
        return stuck;
    }

    @Override
    public boolean isVideo() {
        return hasVideo;
    }

    @Override
    public long getPublishTime() {
        // Returns video_duration as received.
        return videoDuration;
    }

    public static ToutiaoNewsItem fromJson6(String jsonString) throws JSONException, JsonSyntaxException {
        final JsonElement je = new JsonParser().parse(jsonString);
        // A null tree is reported through Check.fail with the input, and the method returns null.
        if (je == null) {
            Check.fail(jsonString);
            return null;
        }

        return fromJson7(je);
    }

    public static ToutiaoNewsItem fromJson7(JsonElement jsonElement) throws JSONException, JsonSyntaxException {
        return getGson().fromJson(jsonElement, ToutiaoNewsItem.class);
    }



    @Override
    public String getTitle() {
        // A missing group_id leaves 0, which gives the string 0.
        return Long.toString(groupId);
    }

    @Override
    public String getUrl() {
        return title;
    }

    @Override
    public String getDescription() {
        return label;
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    @Override
    public String getTitle2() {
        return summary;
    }

    @Override
    public String getUrl2() {
        return articleUrl;
    }

    @Override
    public long getTimestamp() {
        // behot_time is returned as received, with no scaling.
        return behotTime;
    }

    @Override
    public String getSourceName2() {
        return source;
    }

    @Override
    public List<Image> getImages() {
        // The three lists start empty and stay empty when their key is absent.
        final int imageListSize = imageList.size();
        final int middleImageSize = middleImageList.size();
        final int largeImageSize = largeImageList.size();

        // Video items take the large list whenever it has entries. Otherwise the longest list
        // wins: ties favor image_list, then middle_image over large_image_list. Sizes 1, 3, 3 give
        // middle_image, sizes 3, 0, 3 give image_list, and all empty gives null.
        if (isVideo() && largeImageSize > 0) {
            return largeImageList;
        } else if (imageListSize > 0 || middleImageSize > 0 || largeImageSize > 0) {
            if (imageListSize >= middleImageSize) {
                if (imageListSize >= largeImageSize) {
                    return imageList;
                } else {
                    // largeImageSize > imageListSize >= middleImageSize
                    return largeImageList;
                }
            } else {
                // middleImageSize > imageListSize
                if (middleImageSize >= largeImageSize) {
                    return middleImageList;
                } else {
                    return largeImageList;
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean isSticky() {
        return read;
    }

    @Override
    public void refresh() {
        // Only sets the read flag; no request is sent.
        read = true;
    }

    class ItemComparator implements SortKey {

        @Override
        public int compareTo(Object o) {
            return compareWith((SortKey) o);
        }

        public int compareWith(SortKey another) {
            Check.isTrue(another instanceof ToutiaoNewsItem.ItemComparator);
            // The cast needs the other key to come from a ToutiaoNewsItem. Each key reads the
            // fields of the item that created it.
            ToutiaoNewsItem.ItemComparator anotherItem = (ToutiaoNewsItem.ItemComparator) another;

            // Hot rank
            if (isHot() ^ anotherItem.isHot()) {
                // When exactly one item is hot, the hot one compares greater, so hot against plain
                // gives 1. Otherwise the difference of comment counts decides, and 10 against 4
                // gives 6.
                return isHot() ? 1 : -1;
            }

            // Comment count
            return getComments() - anotherItem.getComments();
        }

        private boolean isHot() {
            // Loads the label once; while the cached text is empty, each check loads it again.
            if (TextUtils.isEmpty(hotLabelText)) {
                Context context = SystemUtil.getContext();
                hotLabelText = context.getString(R.string.news_label_text_hot);
            }

            // An item is hot only when its label equals that text exactly.
            return hotLabelText.equals(getDescription());
        }

        private int getComments() {
            return getCommentCount();
        }
    }

    @Override
    public SortKey getSortKey() {
        // Returns a new key on each call, bound to this item.
        return new ItemComparator();
    }

    @Override
    public DisplayType getDisplayType() {
        return DisplayType.DEFAULT;
    }

    @Override
    public AdSource getAdSource() {
        // Returns the ToutiaoProvider instance for the application context.
        return ToutiaoProvider.getInstance(SystemUtil.getContext());
    }

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("source")
    public String source;

    @Expose
    @SerializedName("abstract")
    public String summary;

    @Expose
    @SerializedName("label")
    public String label;

    @Expose
    @SerializedName("article_url")
    public String articleUrl;

    @Expose
    @SerializedName("comment_count")
    public int commentCount;

    @Expose
    @SerializedName("group_id")
    public long groupId;

    @Expose
    @SerializedName("ad_id")
    public long adId;

    @Expose
    @SerializedName("has_video")
    public boolean hasVideo;

    @Expose
    @SerializedName("cover_mode")
    public long coverMode;

    @Expose
    @SerializedName("video_duration")
    public long videoDuration;

    @Expose
    @SerializedName("behot_time")
    public long behotTime;

    @Expose
    @SerializedName("tip")
    public int tipType;

    @Expose
    @SerializedName("is_stick")
    public boolean stuck;

    @Expose
    @SerializedName("image_list")
    public final List<Image> imageList = new ArrayList<Image>();

    @Expose
    @SerializedName("middle_image")
    public final List<Image> middleImageList = new ArrayList<Image>();

    @Expose
    @SerializedName("large_image_list")
    public final List<Image> largeImageList = new ArrayList<Image>();

    @Expose
    @SerializedName("exposure")
    protected boolean exposed;

    @Expose
    @SerializedName("read")
    private boolean read;

    @Expose
    @SerializedName("show_url")
    public String[] showUrls;

    @Expose
    @SerializedName("click_url")
    public String[] clickUrls;

    @Expose
    @SerializedName("log_extra")
    public String logExtra;

    @Override
    public boolean isValid() {
        return false;
    }

    public long getAdId() {
        return adId;
    }

    @Override
    public boolean isFetching() {
        return exposed;
    }

    @Override
    public void clear() {
        // Only sets the exposure flag; no request is sent.
        exposed = true;
    }

    public String getLogExtra() {
        return logExtra;
    }

    @Override
    public String getAuthor() {
        return null;
    }
}
