/*
 * Maps a news-feed item between JSON and NewsItem using two lazily built Gson instances. The outer
 * one reads the item fields and treats "data" as a JSON document encoded as a string. The inner
 * one parses that string into Data, and turns each image entry from a plain URL string into an
 * Image whose size is read from the URL path. getSourceName reverses both steps, and most getters
 * read from the nested Data, so they need data to be non-null.
 */
package com.opera.newsflow.sourceadapter.baidu;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AdSource;
import unnamed.BaiduAdSource;

public class BaiduNewsItem implements NewsItem {
    @Expose
    @SerializedName("data")
    protected Data data;

    @Expose
    @SerializedName("timestamp")
    protected long timestamp = -1;

    @Expose
    @SerializedName("commentCounts")
    protected int commentCounts;

    @Expose
    @SerializedName("exposure")
    protected boolean exposure;

    @Expose
    @SerializedName("read")
    protected boolean read;

    private static Gson itemGson; //不含image的gson
    private static Gson imageGson; // Image的gson

    @Expose
    @SerializedName("type")
    protected String type;

    public static class Data {
        @Expose
        @SerializedName("id")
        protected String id;

        @Expose
        @SerializedName("thumbUrl")
        protected String thumbUrl;

        @Expose
        @SerializedName("title")
        protected String title;

        @Expose
        @SerializedName("isTop")
        protected int isTop;

        @Expose
        @SerializedName("duration")
        protected long duration;

        @Expose
        @SerializedName("images")
        protected List<Image> images;

        // source is either an object or a string, so it is typed as Object.
        @Expose
        @SerializedName("source")
        protected Object source;

        @Expose
        @SerializedName("updateTime")
        protected String updateTime;

        @Expose
        @SerializedName("detailUrl")
        protected String detailUrl;

        protected Data() {

        }
    }

    /**
     * Only itemGson is checked because initGson assigns it after imageGson, so a non-null itemGson
     * means both exist.
     */
    private static Gson getGson() {
        if (itemGson == null) initGson();
        return itemGson;
    }

    private static void initGson() {
        // Image entries are read as strings. An empty string, or any element whose conversion
        // throws, becomes a null entry in the list instead of failing the whole parse.
        imageGson = new GsonBuilder()
                .registerTypeAdapter(Image.class, new JsonDeserializer<Image>() {
                    @Override
                    public Image deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        try {
                            String imageUrl = json.getAsString();
                            return TextUtils.isEmpty(imageUrl) ? null : parseImage(imageUrl);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .registerTypeAdapter(Image.class, new JsonSerializer<Image>() {
                    @Override
                    public JsonElement serialize(Image src, Type typeOfSrc, JsonSerializationContext context) {
                        // Writes each image as its bare URL so that parsing it again recovers the
                        // size from the URL; an empty URL is written as "", which reads back as
                        // null.
                        return new JsonPrimitive(TextUtils.isEmpty(src.url) ? "" : src.url);
                    }
                })
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        // An empty "data" string or any failure in the inner parse leaves data null rather than
        // throwing.
        itemGson = new GsonBuilder()
                .registerTypeAdapter(Data.class, new JsonDeserializer<Data>() {
                    @Override
                    public Data deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        try {
                            String dataJson = json.getAsString();
                            return TextUtils.isEmpty(dataJson) ? null : imageGson.fromJson(dataJson, Data.class);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .registerTypeAdapter(Data.class, new JsonSerializer<Data>() {
                    @Override
                    public JsonElement serialize(Data src, Type typeOfSrc, JsonSerializationContext context) {
                        // returns null instead of throwing when data is null.
                        return src != null ? new JsonPrimitive(imageGson.toJson(src)) : null;
                    }
                })
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    /**
     * Reads the size from the path after its last '@', split on '|' or ','. For example
     * "/a/pic.jpg@w_320,h_180" gives 320 by 180, taking the text after the first underscore. With
     * no '@', lastIndexOf gives -1 and the whole path is scanned. A missing, non-positive or
     * non-numeric dimension gives a URL-only Image.
     */
    private static Image parseImage(String imageUrl) {
        int width = 0;
        int height = 0;
        try {
            Uri uri = Uri.parse(imageUrl);
            String path = uri.getPath();
            int index = path.lastIndexOf('@');
            String configPath = path.substring(index + 1);

            for (String config : configPath.split("[\\|,]")) {
                if (config.startsWith("w_")) {
                    int index2 = config.indexOf("_");
                    width = Integer.parseInt(config.substring(index2 + 1));
                } else if (config.startsWith("h_")) {
                    int index2 = config.indexOf("_");
                    height = Integer.parseInt(config.substring(index2 + 1));
                }
            }
            if (width > 0 && height > 0) {
                return new Image(imageUrl, width, height);
            }
        } catch (Exception ignored) {
        }
        return new Image(imageUrl);
    }

    public static BaiduNewsItem parse(String json) {
        return getGson().fromJson(json, BaiduNewsItem.class);
    }

    public static BaiduNewsItem parseElement(JsonElement e) {
        return getGson().fromJson(e, BaiduNewsItem.class);
    }

    @Override
    public String getSourceName() {
        // Serializes the whole item with the outer Gson, so the cached timestamp and the read and
        // exposure flags are included and data is re-encoded as a string; parse reads this form
        // back.
        return getGson().toJson(this);
    }

    @Override
    public AdSource getAdSource() {
        return BaiduAdSource.getInstance(SystemUtil.getContext());
    }

    @Override
    public String getTitle() {
        return data.id;
    }

    @Override
    public String getTitle2() {
        return "";
    }

    @Override
    public String getDescription() {
        return null;
    }

    // Returns the video duration.
    @Override
    public long getPublishTime() {
        return data.duration;
    }

    @Override
    public String getAuthor() {
        String url = data.thumbUrl;
        if (!(url.startsWith("https") || url.startsWith("http"))) {
            if(url.startsWith("/")) {
                url = "http:" + url;
            } else {
                url = "http://" + url;
            }
        }
        return url;
    }

    @Override
    public String getUrl() {
        return data.title;
    }
    @Override
    public String getUrl2() {
        return data.detailUrl;
    }

    @Override
    public long getTimestamp() {
        // Parses updateTime in the device's default time zone and caches the millis. On a
        // ParseException the value stays -1, so the next call tries again.
        if (timestamp < 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            try {
                Date date = sdf.parse(data.updateTime);
                timestamp = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return timestamp;
    }
    @Override
    public int getCommentCount() {
        return commentCounts;
    }
    @Override
    public List<Image> getImages() {
        return data.images;
    }
    @Override
    public boolean isTop() {
        return data.isTop > 0;
    }

    @Override
    public String getSourceName2() {
        //返回String或者Object,sorce都有可能 {"name":"搜狐体育","id":"cG9zdDo2MjgxODg2MzU="}
        if (data.source instanceof String) {
            return String.valueOf(data.source);
        } else if (data.source instanceof LinkedTreeMap) {
            try {
                return ((LinkedTreeMap) data.source).get("name").toString();
            } catch (Exception e) {

            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public boolean isVideo() {
        return type != null && type.equals("video");
    }

    /**
     * isSticky reports read, which refresh sets, and isFetching reports exposure, which clear
     * sets; both are serialized, so they survive a round trip.
     */
    @Override
    public boolean isSticky() {
        return read;
    }

    @Override
    public boolean isFetching() {
        return exposure;
    }

    @Override
    public void refresh() {
        read = true;
    }

    @Override
    public void clear() {
        exposure = true;
    }

    /**
     * Orders by comment count.
     */
    class CommentCountOrder implements SortKey {

        @Override
        public int compareTo(Object o) {
            return compareWith((SortKey) o);
        }

        /**
         * The argument must be another CommentCountOrder, as asserted before the cast. The
         * difference of counts, for example 12 against 5 giving 7, puts higher counts after lower
         * ones.
         */
        public int compareWith(SortKey other) {
            Check.assertTrue(other instanceof CommentCountOrder);
            CommentCountOrder order = (CommentCountOrder) other;
            return this.commentCount() - order.commentCount();
        }

        private int commentCount() {
            // Reads the enclosing item's count live, since this inner class is non-static and each
            // key belongs to the item that created it.
            return getCommentCount();
        }
    }

    @Override
    public SortKey getSortKey() {
        return new CommentCountOrder();
    }

    @Override
    public DisplayType getDisplayType() {
        return DisplayType.DEFAULT;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
