/*
 * Holds one novel entry, which Novel17kApi fills field by field or the static parse methods
 * rebuild from JSON. One lazily built Gson covers only the @Expose fields; getSourceName writes
 * them out as a JSON string that fromJsonString can read back, read and exposure flags included.
 * refresh and clear set those two flags to true, isSticky and isFetching report them, and isValid
 * returns false for every instance.
 */
package com.opera.newsflow.sourceadapter.novel17k;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONException;

import unnamed.NewsEntry;
import unnamed.AdSource;
import unnamed.Novel17kSource;

public class Novel17kDataItem implements NewsEntry {
    private static Gson gson;
    @Expose
    @SerializedName("id")
    public String itemId;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("cover")
    public String cover;
    @Expose
    @SerializedName("author")
    public String author;
    @Expose
    @SerializedName("summary")
    public String summary;
    @Expose
    @SerializedName("category")
    public String category;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("read")
    public boolean read;
    @Expose
    @SerializedName("exposure")
    public boolean exposure;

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

    @Override
    public String getSourceName() {
        // The output includes the read and exposure flags, so an item rebuilt from this string
        // keeps its flag state.
        return getGson().toJson(this);
    }

    public static Novel17kDataItem fromJsonString(String jsonStr)
            throws JSONException, JsonSyntaxException {
        JsonParser parser = new JsonParser();
        // Malformed input throws JsonSyntaxException out of this method; the null check covers
        // only a parser that returns nothing.
        JsonElement element = parser.parse(jsonStr);
        if (element == null) {
            Check.fail(jsonStr);
            return null;
        }
        return fromJsonElement(element);
    }

    public static Novel17kDataItem fromJsonElement(JsonElement jsonElement)
            throws JSONException, JsonSyntaxException {
        // Keys with no matching exposed field are ignored, and absent keys leave fields null or
        // false.
        return getGson().fromJson(jsonElement, Novel17kDataItem.class);
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getAuthor() {
        return author;
    }

    public String getSummary() {
        return summary;
    }
    
    public String getCategory() {
        return category;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public AdSource getAdSource() {
        // Looks up the source again on every call, using the application context.
        return Novel17kSource.getInstance(SystemUtil.getContext());
    }

    @Override
    public boolean isSticky() {
        return read;
    }

    @Override
    public void refresh() {
        // Sets the flag that isSticky reports; nothing in this class sets it back to false.
        read = true;
    }

    @Override
    public boolean isFetching() {
        return exposure;
    }

    @Override
    public void clear() {
        // Sets the flag that isFetching reports; nothing in this class clears it.
        exposure = true;
    }

    @Override
    public boolean isValid() {
        return false;
    }

}
