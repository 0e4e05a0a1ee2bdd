package unnamed;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.newsflow.sourceadapter.meitu.DrarinoMeituAlbumDetailItem;
import com.opera.newsflow.sourceadapter.meitu.DrarinoMeituAlbumItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The photo album feed of the news server (the OP_GIRL source): album lists by channel, one
 * album's photos, and likes. Replies carry "success", "msg" and "data", as the server's news
 * replies do; clicks are reported like news clicks.
 */
public class OpGirlSource implements NewsSourceExtended {

    private static volatile OpGirlSource instance;

    private static AdSource.ResultCallback emptyListener = new AdSource.ResultCallback() {
        @Override
        public void onResult(String channelId, int resultCode, boolean hasMoreData, List<? extends NewsEntry> list) {
        }
    };

    private final Context context;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Created lazily, and the first caller's context is kept.
     */
    public static OpGirlSource getInstance(Context context) {
        if (instance == null) {
            instance = new OpGirlSource(context);
        }
        return instance;
    }

    private OpGirlSource(Context context) {
        this.context = context;
    }

    /**
     * The news server's address; the "news-server-url" switch of the command line file points it
     * at another server.
     */
    private static String url(String path) {
        return CommandLine.getInstance().getString("news-server-url", "http://newsfeed.example") + path;
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.OP_GIRL;
    }

    /**
     * Albums of the channel after sequence maxSeq (all when 0); the listener gets 0 and the
     * albums, or -1.
     */
    @Override
    public void fetchNews(final String channelId, long minSeq, long maxSeq, boolean isLoadingMore,
            AdSource.ResultCallback listener) {
        final AdSource.ResultCallback resolved = listener == null ? emptyListener : listener;
        RequestParams params = new RequestParams();
        params.put("channel", channelId);
        params.put("seq", maxSeq);
        params.put("uid", DeviceInfoUtils.getDeviceIdentifier(context));
        HttpRequester.getWithParams(context, url("/v1/meitu/albums"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray data = response.optJSONArray("data");
                if (!response.optBoolean("success", false) || data == null) {
                    resolved.onResult(channelId, -1, false, null);
                    return;
                }
                List<DrarinoMeituAlbumItem> albums = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject album = data.optJSONObject(i);
                    // Entries that are not objects or do not parse are skipped.
                    if (album == null) {
                        continue;
                    }
                    try {
                        DrarinoMeituAlbumItem item = DrarinoMeituAlbumItem.parse(album.toString());
                        if (item != null) {
                            albums.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                resolved.onResult(channelId, 0, !albums.isEmpty(), albums);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                resolved.onResult(channelId, -1, false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                resolved.onResult(channelId, -1, false, null);
            }
        });
    }

    @Override
    public void fetchNewsWithFilters(String channelId, long minSeq, long maxSeq, boolean isLoadingMore,
            AdSource.ResultCallback listener, List<Integer> includeTypes, List<Integer> excludeTypes) {
        fetchNews(channelId, minSeq, maxSeq, isLoadingMore, listener);
    }

    /**
     * The photos of the entry's album, each bound to the album and the entry; 0 and the album, or
     * -1 and null.
     */
    @Override
    public void loadAlbum(AlbumChannel channel, final NewsItemEntry entry, final NewsSourceExtended.LoadCallback callback) {
        RequestParams params = new RequestParams();
        params.put("id", entry.getIndex());
        params.put("uid", DeviceInfoUtils.getDeviceIdentifier(context));
        HttpRequester.getWithParams(context, url("/v1/meitu/album"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                DrarinoMeituAlbumDetailItem album = null;
                if (response.optBoolean("success", false) && data != null) {
                    try {
                        album = gson.fromJson(new JsonParser().parse(data.toString()), DrarinoMeituAlbumDetailItem.class);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                if (album == null) {
                    callback.onAlbumLoaded(-1, null);
                    return;
                }
                album.applyToImages(entry);
                callback.onAlbumLoaded(0, album);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onAlbumLoaded(-1, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onAlbumLoaded(-1, null);
            }
        });
    }

    /**
     * Sends a like of the album with the given id.
     */
    @Override
    public void reportStatus(String albumId, final NewsSourceExtended.StatusCallback callback) {
        RequestParams params = new RequestParams();
        params.put("id", albumId);
        params.put("uid", DeviceInfoUtils.getDeviceIdentifier(context));
        HttpRequester.postWithParams(context, url("/v1/meitu/like"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.onResult(response.optBoolean("success", false), response.optString("msg", ""));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onResult(false, "");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onResult(false, "");
            }
        });
    }

    @Override
    public JsonConvertible createClickReport(String albumId, String channelId, long clickTime) {
        return new NewsFeedApi.ClickReport(albumId);
    }

    @Override
    public void reportClick(String channelId, JsonConvertible report, final AdSource.CountCallback callback) {
        NewsFeedApi.reportClicks(context, Arrays.asList(report), new NewsFeedApi.ReportCallback() {
            @Override
            public void onDone(boolean success, String textStatus) {
                if (callback != null) {
                    callback.onCount(success ? 0 : -1);
                }
            }
        });
    }

    @Override
    public int getUnreadCount(String channelId, boolean isRefreshing, AdSource.ClickCallback callback) {
        return 0;
    }

    @Override
    public void fetchByCategory(String channelId, String category, int pageNum, int pageSize,
            AdSource.ResultCallback callback) {
    }
}
