/*
 * Requests one channel's news from a backend and turns the JSON reply into UcNewsItem objects.
 * fetchChannelNews sends device, network and version parameters with the column id and parses the
 * response on success. It then answers the callback with the server status and message plus a list
 * for status 0, a null list for other statuses, -2 for bodies that are not usable JSON objects,
 * and -3 for transport or HTTP failures.
 */
package unnamed;

import android.content.Context;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.JsonHttpResponseHandler;

public class UcChannelNewsApi {
    private static boolean debugMode = false;
    /**
     * debugMode picks the test host when true; it is false, so channelNewsUrl uses the live host.
     */
    private static String baseUrl = debugMode ? "https://newstest.backend.example" : "https://news.backend.example";
    private static String channelNewsUrl = baseUrl + "/news/opllq-iflow/ucChannelNews/?";
    /**
     * pageToken and isRefresh are not sent; each call carries only the parameters added below.
     */
    public static void fetchChannelNews(Context context, String columnId, String pageToken, boolean isRefresh, final ChannelNewsCallback callback) {
        RequestParams params = new RequestParams();
        params.put("cuid", DeviceInfoUtils.getDeviceIdentifier(context));
        params.put("mt", 4);
        params.put("imei", DeviceInfoUtils.getImei2(context));
        params.put("nt", getNetworkType());
        params.put("dividerVersion", DeviceInfoUtils.getAppVersionName(context));
        params.put("cid", columnId);


        HttpRequester.getWithParams(context, channelNewsUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                // optInt returns 0 when status is missing, so a reply with no status but with a
                // data object is treated as success.
                if (response != null && response.optInt("status") == 0 && (response.optJSONObject("data") instanceof JSONObject)) {
                    JSONArray linksArray = null;
                    JSONObject articles = null;
                    JSONObject dataObject = response.optJSONObject("data");
                    // Sized by the number of keys in data, which only sets an initial capacity.
                    List<UcNewsItem> items = new ArrayList<UcNewsItem>(dataObject.length());
                    // If data lacks the items array or the articles object, the error is printed,
                    // the loop below runs zero times, and the callback still gets status 0 with an
                    // empty list.
                    try {
                        linksArray = dataObject.getJSONArray("items");
                        articles = dataObject.getJSONObject("articles");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    for (int i = 0; linksArray != null && articles != null && i < linksArray.length(); i++) {
                        JSONArray thumbnailArray, videosArray;
                        JSONObject object, advertise_content;
                        try {
                            UcNewsItem news = new UcNewsItem();

                            // items holds ids in order and articles maps each id to its article;
                            // toString lets numeric ids serve as keys, and an id with no article
                            // throws and skips that entry.
                            object = articles.getJSONObject(linksArray.getJSONObject(i).get("id").toString());
                            news.itemId = object.optString("id");
                            news.title = object.optString("title");
                            news.linkUrl = object.optString("url");
                            news.summary = object.optString("summary");
                            news.itemType = object.optInt("item_type");
                            news.styleType = object.optInt("style_type");
                            // Missing numeric fields default to 0 and missing strings to empty,
                            // through the opt getters.
                            news.publishTime = object.optLong("publish_time");
                            news.sourceName = object.optString("source_name");
                            news.commentCount = object.optInt("cmt_cnt");
                            news.showImpressionUrl = object.optString("show_impression_url");

                            String downloadUrl = object.optString("app_download_url");
                            // These strict getters throw when a key is absent or of the wrong
                            // type, so an article lacking thumbnails, videos or ad_content is
                            // dropped whole.
                            thumbnailArray = object.getJSONArray("thumbnails");
                            videosArray = object.getJSONArray("videos");
                            advertise_content = object.getJSONObject("ad_content");
                            for (int j = 0; j < thumbnailArray.length(); j++) {
                                JSONObject jObj = thumbnailArray.getJSONObject(j);
                                String type = jObj.optString("type");
                                // parseImage needs a url string in each thumbnail; one bad
                                // thumbnail drops the whole article.
                                NewsItem.Image image = parseImage(thumbnailArray.getJSONObject(j));
                                news.thumbnails.add(image);
                            }
                            if (videosArray != null) {
                                for (int j = 0; j < videosArray.length(); j++) {
                                    JSONObject videoObj = videosArray.getJSONObject(j);
                                    // sortValue is overwritten for each video, so it ends as the
                                    // last one's length: lengths 30 then 45 give 45, and an absent
                                    // length gives 0.
                                    news.sortValue = videoObj.optInt("video_length");
                                }
                            }
                            if (advertise_content != null) {
                                JSONArray advertiseArray, advertiseArray2;
                                // Presence is checked by searching the serialized object's text
                                // for the key name; when it is found, getJSONArray requires the
                                // value to be an array.
                                boolean clickAdContained = advertise_content
                                    .toString().contains("click_ad_url_array");
                                if (clickAdContained) {
                                    advertiseArray = advertise_content
                                        .getJSONArray("click_ad_url_array");
                                } else {
                                    advertiseArray = null;
                                }

                                boolean showAdContained = advertise_content
                                    .toString().contains("show_ad_url_array");
                                if (showAdContained) {
                                    advertiseArray2 = advertise_content
                                        .getJSONArray("show_ad_url_array");
                                } else {
                                    advertiseArray2 = null;
                                }

                                // URL lists are created only when their array is present;
                                // otherwise clickAdUrls and showAdUrls keep whatever UcNewsItem
                                // starts with. Each element is stored through toString.
                                if (advertiseArray != null) {
                                    news.clickAdUrls = new ArrayList<String>();
                                    for (int j = 0; j < advertiseArray.length(); j++) {
                                        news.clickAdUrls.add(advertiseArray.get(j).toString());
                                    }
                                }
                                if (advertiseArray2 != null) {
                                    news.showAdUrls = new ArrayList<String>();
                                    for (int j = 0; j < advertiseArray2.length(); j++) {
                                        news.showAdUrls.add(advertiseArray2.get(j).toString());
                                    }
                                }
                            }
                            // optString yields an empty string for a missing key, so absent and
                            // empty download URLs are both stored as null.
                            if (downloadUrl != null && !downloadUrl.isEmpty()) {
                                news.downloadUrl = downloadUrl;
                            } else {
                                news.downloadUrl = null;
                            }
                            // Only fully parsed articles are added, in the server's item order.
                            items.add(news);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // has_more defaults to false and message to empty when missing.
                    callback.onResult(response.optInt("status"), response.optString("message"), response.optBoolean("has_more"), items);
                } else if (response != null && response.optInt("status") != 0) {
                    callback.onResult(response.optInt("status"), response.optString("message"), false, null);
                } else {
                    // A null body, or status 0 without a data object, reports -2.
                    callback.onResult(-2, "", false, null);
                }
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, java.lang.String responseString) {
                // Non-object bodies, whether plain text or arrays, report -2.
                callback.onResult(-2, "", false, null);
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONArray response) {
                callback.onResult(-2, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.String responseString, java.lang.Throwable throwable) {
                // Each failure overload reports -3 with no message or list.
                callback.onResult(-3, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable, org.json.JSONArray errorResponse) {
                callback.onResult(-3, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
                callback.onResult(-3, "", false, null);
            }
        });
    }

    private static NewsItem.Image parseImage(JSONObject json) throws JSONException {
        // getString throws when url is absent, and the caller's catch turns that into a skipped
        // article.
        return new NewsItem.Image(json.getString("url"));
    }
    /**
     * 获取网络类型
     * @return 1为2g、3g或4g 2为wifi 99为无网络或其他
     */
    private static String getNetworkType() {
        // Connectivity is checked on the application context, not on the context passed to
        // fetchChannelNews.
        if (!DeviceInfoUtils.isConnected(SystemUtil.getAppContext())) {
            return "99";
        } else {
            // Connection types other than Wi-Fi and 2G to 4G fall through to 99.
            switch (DeviceInfoUtils.getConnectionType(SystemUtil.getAppContext())) {
            case WIFI:
                return "2";
            case TYPE_2G:
            case TYPE_3G:
            case TYPE_4G:
                return "1";
            default:
                return "99";
            }
        }
    }
    /**
     * status is the server's code, -2 or -3; news is non-null only when status is 0, and may then
     * be empty.
     */
    public interface ChannelNewsCallback {
        void onResult(int status, String errorMsg, boolean hasMore, List<UcNewsItem> news);
    }
}
