/*
 * Static helpers for a partner HTTP API that requires every request URL to be signed.
 * buildSignedUrl adds a random nonce, a timestamp in seconds and an MD5 signature of both with the
 * partner token, plus an access token when one is given. registerDevice posts device identifiers
 * to obtain that access token. fetchNewsStream fetches news and parses it into ToutiaoNewsItem
 * objects, and uploadEvents posts AdShowEvent or DetailEvent JSON through postLog. Every JSON
 * object reply goes through parseResponse. Callbacks get the server's code or a local one, such as
 * -2 for an unusable reply and -3 for an HTTP failure.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.opera.android.utilities.Check;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;
import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.toutiao.ToutiaoNewsItem;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.JsonHttpResponseHandler;

class ToutiaoApi {

    /**
     * One decoded reply: the code from "ret", a message, and the raw "data" value, which callers
     * type-check as JSONObject or JSONArray. The private constructor leaves parseResponse as the
     * only place that builds one.
     */
    static class ApiResponse {
        int code;
        String message;
        Object data;

        private ApiResponse() {
        }
    }

    /**
     * Draws eight characters with SecureRandom from the 62 letters and digits, giving every
     * request a fresh nonce.
     */
    private static String generateNonce() {
        Random rnd = new SecureRandom();
        StringBuffer sbRes = new StringBuffer();
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        int range = alphabet.length();
        for (int i = 0; i < 8; i++) {
            int n = rnd.nextInt(range);
            sbRes.append(alphabet.charAt(n));
        }
        return sbRes.toString();
    }

    private static String currentTimestamp() {
        // Seconds since the epoch; for example, 1,234,567 ms gives "1234".
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /**
     * Sorts the three strings before joining them, so the signature doesn't depend on argument
     * order. Token "tk", nonce "Ab12Cd34" and timestamp "1000" sort to "1000", "Ab12Cd34", "tk",
     * and the MD5 is taken of "1000Ab12Cd34tk".
     */
    private static String signParams(String token, String nonce, String timestamp) {
        String[] sortedParams = new String[]{token, nonce, timestamp};
        Arrays.sort(sortedParams);
        String sorterParamsString = TextUtils.join("", sortedParams);
        return StringUtils.md5(sorterParamsString);
    }

    /**
     * The signature covers only token, nonce and timestamp, not the path or other query values.
     * The token itself is not appended to the URL; only partner and the signature derived from it
     * are.
     */
    private static String buildSignedUrl(String partner, String token, String urlNeedSign, String accessToken) {
        String nonce = generateNonce();
        String timestamp = currentTimestamp();
        String signature = signParams(token, nonce, timestamp);
        Uri.Builder builder = Uri.parse(urlNeedSign).buildUpon();
        builder.appendQueryParameter("partner", partner)
                .appendQueryParameter("nonce", nonce)
                .appendQueryParameter("timestamp", timestamp)
                .appendQueryParameter("signature", signature);
        // A null or empty access token leaves the parameter out, which is how registerDevice calls
        // it, since that call is the one that obtains a token.
        if (!TextUtils.isEmpty(accessToken)) {
            builder.appendQueryParameter("access_token", accessToken);
        }
        return builder.build().toString();
    }

    /**
     * Never returns null: a null body gives code -2 with an empty message, and a missing "ret"
     * also defaults to -2. The message prefers "msg" and falls back to "message".
     */
    private static ApiResponse parseResponse(JSONObject jsonObject) {
        ApiResponse response = new ApiResponse();
        if (jsonObject == null) {
            response.code = -2;
            response.message = "";
        } else {
            response.code = jsonObject.optInt("ret", -2);
            response.message = jsonObject.optString("msg", jsonObject.optString("message"));
            response.data = jsonObject.opt("data");
        }
        return response;
    }

    /**
     * This one device id is sent as udid at registration, as uuid in news requests and as pdid in
     * event uploads.
     */
    private static final String getUdid(Context context) {
        return DeviceInfoUtils.getDeviceId(context);
    }

    public interface TokenCallback {
        void onTokenResult(int code, String message, String token, long expiresIn);
    }

    /**
     * Form-posts device details to the registration endpoint. On success the callback gets the
     * server code and message, with "access_token" and "expires_in" from data, the latter read as
     * an int.
     */
    public static void registerDevice(Context context, String partner, String token, final TokenCallback callback) {
        List<BasicNameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("udid", getUdid(context)));
        postParams.add(new BasicNameValuePair("openudid", DeviceInfoUtils.getAndroidId(context)));
        postParams.add(new BasicNameValuePair("os", "Android"));
        postParams.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
        postParams.add(new BasicNameValuePair("os_api", Integer.toString(Build.VERSION.SDK_INT)));
        postParams.add(new BasicNameValuePair("device_model", DeviceInfoUtils.getModel()));

        UrlEncodedFormEntity postData = null;
        try {
            postData = new UrlEncodedFormEntity(postParams, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // An encoding failure reports -1 with a null token, and nothing is sent.
            callback.onTokenResult(-1, "", null, 0);
            return;
        }

        String url = buildSignedUrl(partner, token, "http://open.snssdk.com/access_token/register/device/v2/", null);
        HttpRequester.post(context, url, postData, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, JSONObject jsonObject) {
                ApiResponse response = ToutiaoApi.parseResponse(jsonObject);
                // A zero code without an object in data is handled like an error and yields an
                // empty token with expiry 0.
                if (response.code == 0 && (response.data instanceof JSONObject)) {
                    JSONObject data = (JSONObject) response.data;
                    callback.onTokenResult(response.code, response.message, data.optString("access_token"), data.optInt("expires_in"));
                } else {
                    callback.onTokenResult(response.code, response.message, "", 0);
                }
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, Throwable error, JSONObject jsonObject) {
                // Transport failures report -3 with a null token, while server-side errors give an
                // empty string instead.
                callback.onTokenResult(-3, "", null, 0);
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                callback.onTokenResult(-3, "", null, 0);
            }
        });
    }

    public interface NewsListCallback {
        void onNewsResult(int code, String message, boolean hasMore, List<NewsItem> items);
    }

    public static void fetchNewsStream(Context context, String partner, String token, String accessToken, String category,
                                       long sinceTime, long currentBehotTime, boolean voiceOverFirstTime,
                                       final NewsListCallback callback) {
        // The type parameter is 2 on tablets and 1 otherwise.
        RequestParams params = new RequestParams();
        params.put("category", category);
        params.put("imei", DeviceInfoUtils.getDeviceId(context));
        params.put("dt", DeviceInfoUtils.getModel());
        params.put("ip", DeviceInfoUtils.getLocalIpv4());
        params.put("uuid", getUdid(context));
        params.put("openudid", DeviceInfoUtils.getAndroidId(context));
        params.put("type", DrarinoUtils.isTablet() ? 2 : 1);
        params.put("os", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_brand", DeviceInfoUtils.getBrand());
        // Locale.US keeps ASCII digits whatever the device locale, giving for example "1080 x
        // 1920".
        params.put("resolution", String.format(Locale.US, "%d x %d",
                DeviceInfoUtils.getScreenWidth(context), DeviceInfoUtils.getScreenHeight(context)));
        Pair<String, String> pair = DeviceInfoUtils.getLocationPair(context);
        String longitude = pair.first, latitude = pair.second;
        // Both coordinates are added only when both parse as floats. Any exception, including a
        // null string, leaves both out, and the request still goes ahead.
        try {
            float longi = Float.parseFloat(longitude);
            float lati = Float.parseFloat(latitude);
            params.put("longitude", longi);
            params.put("latitude", lati);
        } catch (Exception ignore) {
        }

        // Signed with the access token obtained through registerDevice.
        String url = buildSignedUrl(partner, token, "http://open.snssdk.com/data/stream/v3/", accessToken);
        HttpRequester.getWithParams(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, JSONObject jsonObject) {
                ApiResponse response = ToutiaoApi.parseResponse(jsonObject);
                if (response == null) {
                    callback.onNewsResult(-2, "", false, null);
                } else if (response.code == 0 && (response.data instanceof JSONArray)) {
                    JSONArray data = (JSONArray) response.data;
                    List<NewsItem> items = new ArrayList<>(data.length());
                    for (int i = 0; i < data.length(); i++) {
                        // Each entry is parsed inside its own try, so a JSONException drops only
                        // that item and the loop goes on.
                        try {
                            ToutiaoNewsItem item = new ToutiaoNewsItem();
                            JSONObject oneNews = data.getJSONObject(i);
                            item.groupId = oneNews.optLong("group_id");
                            item.title = oneNews.optString("title");
                            item.source = oneNews.optString("source");
                            item.summary = oneNews.optString("abstract");
                            item.articleUrl = oneNews.optString("article_url");
                            item.tipType = oneNews.optInt("tip");
                            item.label = oneNews.optString("label");
                            item.adId = oneNews.optLong("ad_id");

                            JSONArray showUrls = oneNews.optJSONArray("show_url");
                            if (showUrls != null && showUrls.length() > 0) {
                                item.showUrls = new String[showUrls.length()];
                                for (int j = 0; j < showUrls.length(); j++) {
                                    item.showUrls[j] = showUrls.optString(j);
                                }
                            }
                            JSONArray clickUrls = oneNews.optJSONArray("click_url");
                            if (clickUrls != null && clickUrls.length() > 0) {
                                item.clickUrls = new String[clickUrls.length()];
                                for (int j = 0; j < clickUrls.length(); j++) {
                                    item.clickUrls[j] = clickUrls.optString(j);
                                }
                            }

                            item.logExtra = oneNews.optString("log_extra");
                            item.commentCount = oneNews.optInt("comment_count");
                            // behot_time arrives in seconds and is stored in milliseconds, so 1000
                            // becomes 1,000,000.
                            item.behotTime = oneNews.optLong("behot_time") * 1000;
                            item.stuck = oneNews.optBoolean("is_stick");
                            item.hasVideo = oneNews.optBoolean("has_video");
                            if (item.hasVideo) {
                                item.videoDuration = oneNews.optLong("video_duration");
                            }
                            item.coverMode = oneNews.optLong("cover_mode");
                            JSONArray cover = oneNews.optJSONArray("cover_image_list");
                            if (cover != null && cover.length() > 0) {
                                for (int j = 0; j < cover.length(); ++j) {
                                    // parseImage uses getString, so an image without "url" throws
                                    // and the whole item is dropped, not just the image.
                                    item.imageList.add(parseImage(cover.getJSONObject(j)));
                                }
                            }
                            JSONArray large = oneNews.optJSONArray("large_image_list");
                            if (large != null && large.length() > 0) {
                                for (int j = 0; j < large.length(); ++j) {
                                    item.largeImageList.add(parseImage(large.getJSONObject(j)));
                                }
                            }

                            // middle_image either carries its own url or a "urls" array, and only
                            // the first entry of that array is used.
                            JSONObject middle = oneNews.optJSONObject("middle_image");
                            if (middle != null) {
                                if (middle.has("url")) {
                                    item.middleImageList.add(parseImage(middle));
                                } else if (middle.has("urls")) {
                                    item.middleImageList.add(parseImage(middle.optJSONArray("urls").getJSONObject(0)));
                                }
                            }

                            // Only items that pass isValid2 and whose behotTime is not above
                            // 4294967295000 are added.
                            if (item.isValid2()) {
                                Check.assertFalse(item.behotTime > 4294967295000L);
                                boolean hasAd = item.behotTime > 4294967295000L;
                                if (!hasAd) {
                                    items.add(item);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    postProcessNews(items);
                    // has_more is read from the top-level reply, not from data; when it is missing
                    // the value is false.
                    callback.onNewsResult(response.code, response.message, jsonObject.optBoolean("has_more"), items);
                } else if (response.code == 1) {
                    callback.onNewsResult(response.code, response.message, false, null);
                } else {
                    callback.onNewsResult(-2, "", false, null);
                }
            }

            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, String rawJsonData) {
                // A successful HTTP reply that isn't a JSON object counts as unusable (-2), while
                // the transport failures below give -3.
                callback.onNewsResult(-2, "", false, null);
            }

            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, JSONArray jsonArray) {
                callback.onNewsResult(-2, "", false, null);
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                callback.onNewsResult(-3, "", false, null);
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, Throwable error, JSONObject jsonObject) {
                callback.onNewsResult(-3, "", false, null);
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, Throwable error, JSONArray jsonArray) {
                callback.onNewsResult(-3, "", false, null);
            }
        });
    }

    private static void postProcessNews(List<NewsItem> items) {
    }

    private static NewsItem.Image parseImage(JSONObject jsonObject) throws JSONException {
        return new NewsItem.Image(jsonObject.getString("url"));
    }

    /**
     * One show or click record for uploadEvents; the network type is captured when the event is
     * constructed, not when it is serialized.
     */
    public static class AdShowEvent implements JsonConvertible {
        private boolean isClick;
        private int networkType;
        private long value;
        private String logExtra;
        private long showTime;
        // touch-down (dx, dy) and touch-up (ux, uy) coordinates
        private int dx, dy;
        private int ux, uy;

        public AdShowEvent(boolean isClick, long value, String logExtra, long showTime, int dx, int dy, int ux, int uy) {
            this.isClick = isClick;
            this.value = value;
            this.logExtra = logExtra;
            this.showTime = showTime;
            this.dx = dx;
            this.dy = dy;
            this.ux = ux;
            this.uy = uy;
            // Maps the connection type to the code sent as "nt": 2G gives 1, 3G gives 2, 4G gives
            // 3, Wi-Fi gives 4, and anything else gives 0.
            switch (DeviceInfoUtils.getConnectionType(SystemUtil.getContext())) {
                case TYPE_2G:
                    networkType = 1;
                    break;
                case TYPE_3G:
                    networkType = 2;
                    break;
                case TYPE_4G:
                    networkType = 3;
                    break;
                case WIFI:
                    networkType = 4;
                    break;
                default:
                    networkType = 0;
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("category", "open");
                jsonObject.put("tag", "embeded_ad");
                jsonObject.put("is_ad_event", 1);
                jsonObject.put("label", isClick ? "click" : "show");
                jsonObject.put("value", value);
                try {
                    // logExtra has to be a JSON object string; otherwise the key is left out and
                    // the rest of the event is still sent.
                    JSONObject extra = new JSONObject(logExtra);
                    jsonObject.put("log_extra", extra);
                } catch (JSONException ignore) {
                    ignore.printStackTrace();
                }
                jsonObject.put("nt", networkType);
                // client_at is taken at serialization time, in seconds.
                jsonObject.put("client_at", System.currentTimeMillis() / 1000);
                jsonObject.put("show_time", showTime);
                jsonObject.put("client_ip", DeviceInfoUtils.getLocalIpv4());

                // Coordinates are written only when all four are positive, so the zeros used when
                // no touch was recorded leave them out, and so does any single 0 coordinate.
                if (dx > 0 && dy > 0 && ux > 0 && uy > 0) {
                    jsonObject.put("dx", dx);
                    jsonObject.put("dy", dy);
                    jsonObject.put("ux", ux);
                    jsonObject.put("uy", uy);
                }
            } catch (JSONException ignore) {
            }
            return jsonObject;
        }
    }

    /**
     * Records the opening of a detail page; value and datetime are passed through unchanged.
     */
    public static class DetailEvent implements JsonConvertible {
        public final String channel;
        public final long value;
        public final String datetime;

        public DetailEvent(String channel, long value, String datetime) {
            this.channel = channel;
            this.value = value;
            this.datetime = datetime;
        }

        /**
         * The channel "__all__" maps to "click_headline"; any other channel, for example "sports",
         * becomes "click_sports".
         */
        private String buildLabel() {
            if ("__all__".equals(channel)) {
                return "click_headline";
            }
            return "click_" + channel;
        }

        @Override
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("category", "open");
                jsonObject.put("tag", "go_detail");
                jsonObject.put("label", buildLabel());
                jsonObject.put("value", value);
                jsonObject.put("datetime", datetime);
            } catch (JSONException ignore) {
            }
            return jsonObject;
        }
    }

    public interface ErrorCallback {
        void onError(int code, String error);
    }

    /**
     * Wraps all events in one envelope with the user agent, device id and device type, so a single
     * POST carries the whole batch. A JSONException while building it only prints the trace, and
     * the callback is not called.
     */
    public static void uploadEvents(Context context, String partner, String token, String accessToken,
                                    List<? extends JsonConvertible> jsonConvertibles,
                                    ErrorCallback callback) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ua", WebViewUtils.getUserAgent());
            jsonObject.put("pdid", getUdid(context));
            jsonObject.put("device_type", "android");
            JSONArray eventJsonObjects = new JSONArray();
            for (JsonConvertible convertible : jsonConvertibles) {
                eventJsonObjects.put(convertible.toJson());
            }
            jsonObject.put("events", eventJsonObjects);
            postLog("http://open.snssdk.com/log/app_log_for_partner/v2/", context, partner, token, accessToken, jsonObject.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the JSON body as a string entity; if the entity cannot be created, -3 is reported and
     * no request is made.
     */
    private static void postLog(String urlUnsigned, Context context, String partner, String token,
                                String accessToken, String jsonValueData, final ErrorCallback callback) {
        StringEntity postData = null;
        try {
            postData = new StringEntity(jsonValueData, "UTF-8");
        } catch (UnsupportedCharsetException ignore) {

        }
        if (postData == null) {
            callback.onError(-3, "");
            return;
        }

        String url = buildSignedUrl(partner, token, urlUnsigned, accessToken);
        HttpRequester.post(context, url, postData, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, JSONObject jsonObject) {
                // onError also receives successful replies: a server code of 0 arrives here with
                // its message, so callers have to check the code.
                ApiResponse response = ToutiaoApi.parseResponse(jsonObject);
                callback.onError(response.code, response.message);
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, Throwable error, JSONObject jsonObject) {
                callback.onError(-3, "");
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                callback.onError(-3, "");
            }
        });
    }
}
