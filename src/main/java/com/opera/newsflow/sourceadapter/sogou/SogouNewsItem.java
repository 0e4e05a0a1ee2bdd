/*
 * Adapts one news entry from JSON with Sogou field names onto the NewsItem interface, using a Gson
 * built on first use that reads and writes only @Expose fields and maps images through a custom
 * adapter. The same Gson parses items in fromJson4 and fromJson5 and serializes them back in
 * getSourceName, so the read and exposure flags set by refresh and clear travel with the item.
 * refresh and clear each call ApiRequest.send for every tracking request in curl or surl before
 * setting their flag. The accessors pick values from the parsed fields, and video items use the
 * nested video_info.
 */
package com.opera.newsflow.sourceadapter.sogou;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.nio.charset.UnsupportedCharsetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

import unnamed.AdSource;
import unnamed.SogouAdSource;
import com.loopj.android.http.TextHttpResponseHandler;

public class SogouNewsItem implements NewsItem {

    /**
     * Created on the first call to getGson and reused by every later parse and serialize call.
     */
    private static Gson gson;
    private static Gson getGson() {
        if (gson == null) {
            initGson();
        }
        return gson;
    }

    private static void initGson() {
        // Any exception from parseImage, such as getAsInt throwing on a non-numeric width, becomes
        // a null image, so one bad entry does not fail the whole item.
        gson = new GsonBuilder().registerTypeAdapter(Image.class, new JsonDeserializer<Image>() {
                @Override
                public Image deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    try {
                        return parseImage(json);
                    } catch (Exception e) {
                        return null;
                    }
                }
            }).registerTypeAdapter(Image.class, new JsonSerializer<Image>() {
            @Override
            public JsonElement serialize(Image src, Type typeOfSrc, JsonSerializationContext context) {
                // Writes the same name, width and height keys that parseImage reads, so serialized
                // items parse back the same way; an image with an empty url gives no element.
                if (!TextUtils.isEmpty(src.url)) {
                    JsonObject imageJson = new JsonObject();
                    imageJson.addProperty("name", src.url);
                    imageJson.addProperty("width", src.width);
                    imageJson.addProperty("height", src.height);
                    return imageJson;
                } else {
                    return null;
                }
            }
        }).excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * Reads the url from the name key and the size from width and height, each optional. Without a
     * non-empty url there is no image. Both sizes must be positive to be kept: name a, width 0,
     * height 50 gives the url-only Image.
     */
    private static Image parseImage(JsonElement je) {
        int width = 0;
        int height = 0;
        String url = null;
        if (je != null && je.isJsonObject()) {
            JsonObject jsonObject = (JsonObject) je;
            if (jsonObject.has("name")) {
                JsonElement jsonUrl = jsonObject.get("name");
                url = jsonUrl.getAsString();
            }

            if (jsonObject.has("width")) {
                JsonElement jsonWidth = jsonObject.get("width");
                width = jsonWidth.getAsInt();
            }

            if (jsonObject.has("height")) {
                JsonElement jsonHeight = jsonObject.get("height");
                height = jsonHeight.getAsInt();
            }
        }

        if (TextUtils.isEmpty(url)) {
            return null;
        } else if (width > 0 && height > 0) {
            return new Image(url, width, height);
        } else {
            return new Image(url);
        }
    }

    /**
     * fromJson4 and fromJson5 differ only in their input: a raw string or an already parsed
     * element.
     */
    public static SogouNewsItem fromJson4(String jsonString) {
        return getGson().fromJson(jsonString, SogouNewsItem.class);
    }

    public static SogouNewsItem fromJson5(JsonElement jsonElement) {
        return getGson().fromJson(jsonElement, SogouNewsItem.class);
    }

    @Override
    public String getTitle() {
        // Returns the doc_id value.
        return docId;
    }

    @Override
    public String getUrl() {
        // Returns the title value.
        return title;
    }

    @Override
    public String getTitle2() {
        return summary;
    }

    @Override
    public String getUrl2() {
        // isVideo has already checked that videoInfo and its url are present, so this dereference
        // cannot meet a null videoInfo.
        if (isVideo()) {
            return videoInfo.url;
        } else {
            return url;
        }
    }

    @Override
    public long getTimestamp() {
        // publish_time is in seconds, and multiplying by 1000L in long arithmetic gives
        // milliseconds: 1500 becomes 1500000. An item whose JSON lacks publish_time keeps its
        // initial -1 and gives -1000.
        return publishTime * 1000L;
    }

    @Override
    public int getCommentCount() {
        // Zero when the JSON had no status_info object.
        return statusInfo != null ? statusInfo.commentCount : 0;
    }

    @Override
    public String getSourceName() {
        // Returns the item serialized with the shared Gson, a form that fromJson4 can read back.
        return getGson().toJson(this);
    }

    @Override
    public boolean isTop() {
        if (TextUtils.isEmpty(hot)) {
            return false;
        }

        // Matches the hot value top in any letter case, so TOP also counts.
        return "top".equalsIgnoreCase(hot);
    }

    @Override
    public boolean isVideo() {
        // All four checks must pass; a video type whose video_info has an empty url is treated as
        // a plain item.
        return !TextUtils.isEmpty(type) && type.equalsIgnoreCase("video") && videoInfo != null && !TextUtils.isEmpty(videoInfo.url);
    }

    // Video time comes as "minutes:seconds"; returns the total seconds, or -1.
    @Override
    public long getPublishTime() {
        int videoTime = -1;
        if (isVideo() && !TextUtils.isEmpty(videoInfo.time)) {
            // For 3:07 this gives 187. 1:02:03 splits into three parts and stays -1, and a
            // non-numeric part is logged and also leaves -1.
            String[] splitRes = videoInfo.time.split(":");
            if (splitRes.length == 2) {
                try {
                    Integer minute = Integer.parseInt(splitRes[0]);
                    Integer second = Integer.parseInt(splitRes[1]);
                    videoTime = minute * 60 + second;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return videoTime;
    }

    @Override
    public List<Image> getImages() {
        return images;
    }

    @Override
    public boolean isSticky() {
        // Reports the read flag that refresh sets.
        return read;
    }

    @Override
    public void refresh() {
        // Each call sends every click request in curl and then marks the item read. The read flag
        // is an exposed field, so it is serialized with the item.
        if (clickUrlList != null && clickUrlList.size() > 0) {
            for (ApiRequest request : clickUrlList) {
                request.send();
            }
        }
        read = true;
    }

    @Override
    public boolean isFetching() {
        // Reports the exposure flag that clear sets.
        return exposed;
    }

    @Override
    public void clear() {
        // Sends every show request in surl, then records the item as exposed.
        if (showUrlList != null && showUrlList.size() > 0) {
            for (ApiRequest request : showUrlList) {
                request.send();
            }
        }
        exposed = true;
    }

    class ItemComparator implements SortKey {

        @Override
        public int compareTo(Object o) {
            return compareWith((SortKey) o);
        }

        public int compareWith(SortKey another) {
            // Every pair of Sogou keys compares as equal, returning 0.
            Check.isTrue(another instanceof SogouNewsItem.ItemComparator);
            return 0;
        }
    }

    @Override
    public SortKey getSortKey() {
        return new ItemComparator();
    }

    class StatusInfo {
        @Expose
        @SerializedName("cmt_count")
        protected int commentCount;
    }

    class VideoInfo {
        @Expose
        @SerializedName("url")
        protected String url;

        @Expose
        @SerializedName("time")
        protected String time;

    }

    @Expose
    @SerializedName("doc_id")
    protected String docId;

    /**
     * surl requests are sent by clear, and the curl list below is sent by refresh.
     */
    @Expose
    @SerializedName("surl")
    protected List<ApiRequest> showUrlList;

    @Expose
    @SerializedName("curl")
    protected List<ApiRequest> clickUrlList;

    /**
     * Seconds; getTimestamp scales it to milliseconds.
     */
    @Expose
    @SerializedName("publish_time")
    protected long publishTime = -1;

    @Expose
    @SerializedName("status_info")
    protected StatusInfo statusInfo;

    @Expose
    @SerializedName("hot")
    protected String hot;

    @Expose
    @SerializedName("read")
    protected boolean read;

    @Expose
    @SerializedName("exposure")
    protected boolean exposed;

    @Expose
    @SerializedName("type")
    protected String type;

    @Expose
    @SerializedName("video_info")
    protected VideoInfo videoInfo;

    @Expose
    @SerializedName("title")
    protected String title;

    @Expose
    @SerializedName("summary")
    protected String summary = "";

    @Expose
    @SerializedName("url")
    protected String url;

    @Expose
    @SerializedName("style")
    protected String style;

    @Expose
    @SerializedName("images")
    protected List<Image> images;

    @Expose
    @SerializedName("action")
    protected String action;

    /**
     * One tracking request as given in the JSON: the target url, whether to add a token, the HTTP
     * method, an optional body and a list of header objects.
     */
    class ApiRequest {
        @Expose
        @SerializedName("url")
        protected String url;
        @Expose
        @SerializedName("needtoken")
        protected boolean needToken;
        @Expose
        @SerializedName("method")
        protected String method;
        @Expose
        @SerializedName("data")
        protected String body;
        @Expose
        @SerializedName("header")
        protected JsonArray headers;

        public void send() {
            Context context = SystemUtil.getContext();
            String reportUrl = url;

            // The token is appended with an ampersand, so url is expected to carry a query string
            // already. The token comes from the SogouAdSource instance.
            if (needToken) {
                reportUrl += "&token=" + SogouAdSource.getInstance(context).getAccessToken();
            }

            List<Header> headerList = new ArrayList<Header>();

            int headerCount = 0;
            if (headers != null) {
                headerCount = headers.size();
            }
            // Each header entry is cast to a JsonObject and kept only when both name and value are
            // present and non-empty; other entries are skipped.
            for (int i = 0; i < headerCount; i++) {
                JsonObject headerJson = (JsonObject) headers.get(i);
                if (headerJson.has("name") && headerJson.has("value")) {
                    String headerName = headerJson.get("name").getAsString();
                    String headerValue = headerJson.get("value").getAsString();
                    if (!TextUtils.isEmpty(headerName) && !TextUtils.isEmpty(headerValue)) {
                        headerList.add(new BasicHeader(headerName, headerValue));
                    }
                }
            }

            // Only a method of get, in any case, sends a GET; any other value, null included,
            // sends a POST.
            if ("get".equalsIgnoreCase(method)) {
                // Both response handlers are empty, so the outcome of the report is ignored.
                HttpRequester.getWithHeaders(context, reportUrl, headerList.toArray(new BasicHeader[headerList.size()]), null, new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {

                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable error) {

                    }
                });
            } else {
                StringEntity httpEntity = null;
                // An empty body leaves the entity null; otherwise the body is sent as UTF-8 text.
                if (!TextUtils.isEmpty(body)) {
                    try {
                        httpEntity = new StringEntity(body, "UTF-8");
                    } catch (UnsupportedCharsetException e) {
                        e.printStackTrace();
                    }

                }

                HttpRequester.postWithHeaders(context, reportUrl,
                        headerList.toArray(new BasicHeader[headerList.size()]), httpEntity, null, new TextHttpResponseHandler() {

                            @Override
                            public void onSuccess(int i, Header[] headers, String s) {

                            }

                            @Override
                            public void onFailure(int i, Header[] headers, String s, Throwable error) {

                            }
                        });
            }
        }
    }
    @Override
    public DisplayType getDisplayType() {
        return DisplayType.DEFAULT;
    }

    public boolean isAd() {
        // The prefix check is case-sensitive: a type beginning with lowercase ad counts, and Ad
        // does not.
        return !TextUtils.isEmpty(type) && type.startsWith("ad");
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public String getSourceName2() {
        return null;
    }

    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public AdSource getAdSource() {
        // Looks up the SogouAdSource for the application context on each call.
        return SogouAdSource.getInstance(SystemUtil.getContext());
    }
}
