/*
 * Talks to the news feed server. fetchTopNews and fetchCategoryNews build query parameters and
 * share fetchNews, which checks the JSON envelope with parseResponse and turns each data element
 * into a DrarinoNewsItem, with images built by parseImage. reportClicks posts each JsonConvertible
 * as a JSON body to the user_click endpoint. The server and media base addresses come from
 * command-line switches with defaults. The static deviceSent flag is shared across calls, so
 * device details go only with the first top category request of the process.
 */
package unnamed;

import com.opera.android.utilities.CommandLine;

import android.content.Context;
import android.text.TextUtils;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.newsflow.NewsFlowManager;
import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.drarino.DrarinoNewsItem;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.JsonHttpResponseHandler;

public class NewsFeedApi {
    /**
     * Starts true and is cleared after the first top category request. Because it is static and
     * public, it is shared by all callers for the life of the process.
     */
    public static boolean deviceSent = true;

    /**
     * Envelope of every reply: success, code, msg, and the raw data value, which may be any JSON
     * type or null.
     */
    static class ApiResponse {
        boolean success;
        int code;
        String message;
        Object data;

        private ApiResponse() {
        }
    }

    public interface NewsCallback {
        void onNewsLoaded(boolean success, String textStatus, boolean isMore, List<? extends NewsEntry> data);
    }

    public interface ReportCallback {
        void onDone(boolean success, String textStatus);
    }

    /**
     * One clicked article in the body shape user_click takes: the device uid plus a single-element
     * nids array, e.g. {"uid": ..., "nids": ["42"]}.
     */
    public static class ClickReport implements JsonConvertible {
        public final String newsId;

        public ClickReport(String newsId) {
            this.newsId = newsId;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("uid", DeviceInfoUtils.getDeviceIdentifier(NewsFlowManager.getContext()));
                JSONArray nids = new JSONArray();
                nids.put(newsId);
                json.put("nids", nids);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    /**
     * isTopCategory is passed to every DrarinoNewsItem built from the reply, and each handler path
     * ends in one onNewsLoaded call.
     */
    private static void fetchNews(Context context, String url, RequestParams params, final boolean isTopCategory, final NewsCallback callback) {
        HttpRequester.getWithParams(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onNewsLoaded(false, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onNewsLoaded(false, "", false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only HTTP 200 replies whose envelope has success true and an array in data
                // produce items. Other 200 replies pass the server's message with no data, and
                // non-200 replies pass a null message.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    ApiResponse resp = NewsFeedApi.parseResponse(response);
                    if (resp.success && resp.data instanceof JSONArray) {
                        final JSONArray data = (JSONArray) resp.data;
                        List<NewsItem> items = new ArrayList<>(data.length());
                        for (int i = 0; i < data.length(); ++i) {
                            try {
                                DrarinoNewsItem newsItem = new DrarinoNewsItem(isTopCategory);
                                // getJSONObject throws for an element that is not an object, so
                                // that element is dropped by the catch below while the loop
                                // continues.
                                JSONObject element = data.getJSONObject(i);
                                newsItem.itemId = element.optString("id");
                                newsItem.contentType = element.optInt("ctype");
                                // ctype 8, 9 or 10 flags the item as recommended; every other
                                // value leaves recommend at its default.
                                if (newsItem.contentType == 9 ||
                                        newsItem.contentType == 10 ||
                                        newsItem.contentType == 8) {
                                    newsItem.recommend = true;
                                }
                                newsItem.sequence = element.optLong("seq");
                                newsItem.timestamp = element.optLong("ts");
                                newsItem.title = element.optString("title");
                                newsItem.source = element.optString("source");
                                newsItem.url = element.optString("url");
                                newsItem.label = element.optString("label");
                                newsItem.rcmdIndex = element.optDouble("rcmd_index");
                                // A missing comment_count becomes -1. Other missing numbers take
                                // the library defaults: 0 for seq and ts, NaN for rcmd_index.
                                newsItem.commentCount = element.optInt("comment_count", -1);
                                // parseImage reads newsItem.getUrl() when building each image
                                // address, so this runs after the item's other fields are filled
                                // in.
                                JSONArray images = element.optJSONArray("images");
                                if (images != null && images.length() > 0) {
                                    for (int j = 0; j < images.length(); ++j) {
                                        // A single image entry that is not an object throws and
                                        // drops the whole item, not just that image.
                                        newsItem.images.add(parseImage(images.getJSONObject(j), newsItem));
                                    }
                                }
                                items.add(newsItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // isMore is true whenever the data array is present, even when it is empty
                        // or every element was dropped.
                        callback.onNewsLoaded(resp.success, resp.message, true, items);
                    } else {
                        callback.onNewsLoaded(resp.success, resp.message, false, null);
                    }
                } else {
                    callback.onNewsLoaded(false, null, false, null);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.onNewsLoaded(false, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onNewsLoaded(false, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onNewsLoaded(false, "", false, null);
            }
        });
    }

    public static void fetchTopNews(Context context, NewsCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", DeviceInfoUtils.getDeviceIdentifier(context));
        // Top news marks its items as top category, and the request carries only the device uid.
        fetchNews(context, CommandLine.getInstance().getString("news-server-url", "http://newsfeed.example") + "/v3/top_news", requestParams, true, callback);
    }

    public static void fetchCategoryNews(Context context, String category, long min_ts, long max_ts,
                                         boolean top, NewsCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("category", category);
        requestParams.put("uid", DeviceInfoUtils.getDeviceIdentifier(context));
        requestParams.put("top", top ? 1 : 0);
        String url;
        // A positive max_ts pages backwards. max_ts is sent, and min_ts only when it is also
        // positive, so max_ts 1000 with min_ts 0 sends just max_ts=1000 to fetch_older. Otherwise
        // fetch_newest is used and both timestamps are left out.
        if (max_ts > 0) {
            requestParams.put("max_ts", max_ts);
            if (min_ts > 0) {
                requestParams.put("min_ts", min_ts);
            }
            url = CommandLine.getInstance().getString("news-server-url", "http://newsfeed.example") + "/v1/fetch_older";
        } else {
            url = CommandLine.getInstance().getString("news-server-url", "http://newsfeed.example") + "/v2/fetch_newest";
        }
        if (deviceSent && top) {
            // Device info is sent once, with the first top request
            String deviceInfo = DeviceInfoUtils.buildEncodedDeviceInfo(context, false, true);
            requestParams.put("device", deviceInfo);
            deviceSent = false;
        }

        // Items from category fetches are built with isTopCategory false, even when top is true.
        fetchNews(context, url, requestParams, false, callback);
    }

    /**
     * Each report becomes its own POST, so the callback can run once per report rather than once
     * for the list. A report whose body cannot be built is answered with failure at once, and a
     * non-200 object reply produces no callback.
     */
    public static void reportClicks(Context context, List<JsonConvertible> reports, final ReportCallback callback) {
        StringEntity entity = null;
        for (JsonConvertible r : reports) {
            try {
                entity = new StringEntity(r.toJson().toString(), HTTP.UTF_8);
            } catch (Exception ignored) {
            }
            if (entity == null) {
                callback.onDone(false, "");
                continue;
            }
            HttpRequester.post(context, CommandLine.getInstance().getString("news-server-url", "http://newsfeed.example") + "/v1/user_click", entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        ApiResponse resp = NewsFeedApi.parseResponse(response);
                        callback.onDone(resp.success, resp.message);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    callback.onDone(false, "");
                }
            });
        }
    }

    /**
     * A null reply maps to success false, code -1, an empty message and null data. Missing keys
     * fall back to the same defaults.
     */
    private static ApiResponse parseResponse(JSONObject response) {
        ApiResponse resp = new ApiResponse();
        if (response == null) {
            resp.success = false;
            resp.code = -1;
            resp.message = "";
        } else {
            resp.success = response.optBoolean("success", false);
            resp.code = response.optInt("code", -1);
            resp.message = response.optString("msg", "");
            resp.data = response.opt("data");
        }

        return resp;
    }

    /**
     * Inserts a density tag before the extension. At 320 dpi or below, photo.jpg becomes
     * photo.xh.jpg; up to 480 dpi it becomes photo.xxh.jpg; above 480 it stays photo.jpg. Names
     * without a dot, with nothing before it (.jpg) or with nothing after it (photo.) are kept as
     * they are.
     */
    private static NewsItem.Image parseImage(JSONObject jImage, DrarinoNewsItem newsItem) throws JSONException {
        String url;
        String rawName = jImage.optString("name", "");
        if (!TextUtils.isEmpty(rawName)) {
            int iExt = rawName.lastIndexOf('.');
            if (iExt >= 0) {
                String mExt = rawName.substring(iExt + 1);
                String mPrefix = rawName.substring(0, iExt);
                if (!TextUtils.isEmpty(mExt) && !TextUtils.isEmpty(mPrefix)) {
                    int density = DeviceInfoUtils.getScreenDensityDpi(NewsFlowManager.getContext());
                    if (density <= 320) {
                        rawName = String.format(Locale.getDefault(), "%s.%s.%s", mPrefix, "xh", mExt);
                    } else if (density <= 480) {
                        rawName = String.format(Locale.getDefault(), "%s.%s.%s", mPrefix, "xxh", mExt);
                    }
                }
            }
        }
        // The address joins the media host, news_imgs, the item's getUrl() value and the name with
        // slashes; a missing w or h becomes 0.
        url = String.format(Locale.CHINA, "%s/news_imgs/%s/%s", CommandLine.getInstance().getString("news-media-url", "http://media.newsfeed.example"), newsItem.getUrl(), rawName);
        int width = jImage.optInt("w", 0);
        int height = jImage.optInt("h", 0);
        return new NewsItem.Image(url, width, height);
    }
}
