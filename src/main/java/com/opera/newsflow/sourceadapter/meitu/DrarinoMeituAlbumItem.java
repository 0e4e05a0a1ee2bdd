/*
 * Represents one photo album entry, parsed by parse or parseElement through a lazily built Gson
 * limited to @Expose fields and serialized back by getSourceName. Three flags record one-shot
 * events: markRead sends a click report, markExposed logs a view event, and load reports a status
 * and raises fontCount. Each one acts only while its flag is false and then sets the flag, so
 * later calls send nothing. The flags and fontCount are exposed fields, so this state survives a
 * serialize/parse round trip.
 */
package com.opera.newsflow.sourceadapter.meitu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONException;

import unnamed.AdSource;
import unnamed.AdSourceFactory;
import unnamed.AlbumChannel;
import unnamed.JsonConvertible;
import unnamed.ItemFactory;
import unnamed.MeituAlbumFactory;
import unnamed.NewsEntry;
import unnamed.NewsItem2;
import unnamed.NewsItemEntry;
import unnamed.NewsSource;
import unnamed.NewsSourceExtended;
import unnamed.NewsSourceItem;
import unnamed.OpGirlSource;
import unnamed.ViewNewsEvent;

public class DrarinoMeituAlbumItem implements NewsSourceItem, NewsItemEntry {
    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("id")
    public long id;

    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("width")
    public int width;

    @Expose
    @SerializedName("height")
    public int height;

    @Expose
    @SerializedName("fontCount")
    public long fontCount;

    @Expose
    @SerializedName("pictureCount")
    public long pictureCount;

    @Expose
    @SerializedName("sort")
    public long sort;

    @Expose
    @SerializedName("read")
    public boolean read;

    @Expose
    @SerializedName("exposure")
    public boolean exposure;

    @Expose
    @SerializedName("like")
    public boolean like;


    private static Gson gson;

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
        return getGson().toJson(this);
    }

    @Override
    public AdSource getAdSource() {
        return OpGirlSource.getInstance(SystemUtil.getContext());
    }


    public static DrarinoMeituAlbumItem parse(String json) throws JSONException, JsonSyntaxException {
        // Builds a JsonElement tree first. A null tree is passed to Check.fail together with the
        // input and gives null; otherwise the mapping is the same as in parseElement.
        JsonParser parser = new JsonParser();
        JsonElement e = parser.parse(json);
        if (e == null) {
            Check.fail(json);
            return null;
        }
        return parseElement(e);
    }

    public static DrarinoMeituAlbumItem parseElement(JsonElement e) throws JSONException, JsonSyntaxException {
        return getGson().fromJson(e, DrarinoMeituAlbumItem.class);
    }

    @Override
    public NewsItem2.ItemType getType() {
        return NewsItem2.ItemType.MEITU_ALBUM;
    }

    /**
     * isRead and isFetching both report exposure, which markExposed sets; read is reported through
     * isSticky.
     */
    @Override
    public boolean isRead() {
        return exposure;
    }

    @Override
    public ItemFactory createFactory() {
        return new MeituAlbumFactory(this);
    }

    @Override
    public long getIndex() {
        return id;
    }

    @Override
    public String getTitle() {
        return String.valueOf(id);
    }

    @Override
    public String getUrl() {
        return title;
    }

    public String getUrl3() {
        return url;
    }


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
    }

    public long getSort() {
        return sort;
    }

    @Override
    public void clear() {

    }

    public void markRead(AlbumChannel channel) {
        if (!isSticky()) {
            // The click report carries the album id from getTitle, the channel id and the current
            // time in milliseconds.
            JsonConvertible e = getAdSource().createClickReport(getTitle(), channel.getId(), System.currentTimeMillis());
            getAdSource().reportClick("meitu", e, null);
        }
        read = true;
    }

    public void markExposed(AlbumChannel channel) {
        if (!isFetching()) {
            ViewNewsEvent e = new ViewNewsEvent(NewsSource.SOURCE_MEITU,
                    channel.getChannel().getName(), channel.getTitle());
            DrarinoStatsReporter.logEvent(e);
        }
        exposure = true;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.OP_GIRL;
    }

    @Override
    public NewsEntry getRawItem() {
        return this;
    }

    /**
     * getTimestamp returns pictureCount and getSortValue returns fontCount, so sorting by value
     * follows the count that load raises.
     */
    @Override
    public long getTimestamp() {
        return pictureCount;
    }

    @Override
    public long getSortValue() {
        return fontCount;
    }

    @Override
    public boolean isAvailable() {
        return like;
    }

    @Override
    public void load(final NewsSourceExtended.StatusCallback callback) {
        if (!isAvailable()) {
            // Raised before the report is sent, so 4 becomes 5 on the first load and stays 5
            // afterwards because like is then true.
            fontCount++;
            // The cast throws unless getAdSource returns a NewsSourceExtended; a null callback is
            // allowed because it is only forwarded when present.
            NewsSourceExtended es = (NewsSourceExtended) getAdSource();
            es.reportStatus(getTitle(), new NewsSourceExtended.StatusCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    if (callback != null) {
                        callback.onResult(success, response);
                    }
                }
            });
        }
        // Set whatever success value the callback later reports, so a failed report is not sent
        // again by later calls.
        like = true;
    }
}
