/*
 * Talks to the feed service in three steps. fetchUuid obtains a client uuid, fetchToken trades
 * that uuid for a token with an expiry, and fetchNews uses both to pull a channel's items and
 * split them into news and ads. Each request is built from a BaseRequestParams subclass that
 * gathers device details, a seconds timestamp and a signature, and is sent as form parameters
 * through HttpRequester. One lazily created static Gson parses every response and hands each
 * SogouNewsItem to SogouNewsItem.fromJson5. Results arrive through callbacks whose status code 0
 * means success.
 */
package com.opera.newsflow.sourceadapter.sogou;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;


public class SogouApi {
    private static Gson gson;
    private static Map<String, Integer> counts = new HashMap<>();

    /**
     * Maps the connection to the value sent as "nt". No connection gives "unknown", Wi-Fi and
     * Ethernet both give "wifi", 2G, 3G and 4G get their own labels, and any other type gives
     * "unknown".
     */
    private static String getNetworkType() {
        if (!DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
            return "unknown";
        }

        DeviceInfoUtils.ConnectionType connectionType = DeviceInfoUtils.getConnectionType(SystemUtil.getContext());
        switch (connectionType) {
            case WIFI:
            case ETHERNET:
                return "wifi";
            case TYPE_2G:
                return "2G";
            case TYPE_3G:
                return "3G";
            case TYPE_4G:
                return "4G";
            default:
                return "unknown";
        }
    }

    private static String getPackageName2() {
        return SystemUtil.getContext().getPackageName();
    }

    private static Gson getGson() {
        if (null == gson) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(SogouNewsItem.class, new JsonDeserializer<SogouNewsItem>() {
                        @Override
                        public SogouNewsItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                            return SogouNewsItem.fromJson5(json);
                        }
                    })
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
        }
        return gson;
    }

    /**
     * 从平台API获取客户端uuid
     */
    public static void fetchUuid(final Context context, final UuidCallback callback) {
        // An exception thrown while building the parameters or starting the request is only
        // printed, and the callback is then not called.
        try {
            HttpRequester.getWithParams(context, "https://open.shida.evrovan.com/auth/access/uuid", new UuidRequestParams().toFormParams(),
                    new TextHttpResponseHandler() {
                @Override
                public void onFailure(final int statusCode, final Header[] headers, final String response, final Throwable error) {
                    // -2 marks a transport failure, a non-200 status, an unparsable body or a
                    // code of 0 without a uuid. Otherwise the server's own code is passed on.
                    callback.onUuidLoaded(-2, "", null);
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final String response) {
                    if (statusCode == 200) {
                        ResponseData apiResponse = null;
                        try {
                            // A body that fails to parse leaves apiResponse null, which the check
                            // below turns into status -2.
                            apiResponse = getGson().fromJson(response, ResponseData.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (apiResponse != null && apiResponse.code == 0 && apiResponse.data != null && !TextUtils.isEmpty(apiResponse.data.uuid)) {
                            callback.onUuidLoaded(0, "", apiResponse.data.uuid);
                        } else {
                            // A parsed response passes on its own non-zero code, so {"code":7}
                            // gives 7. A body without a code keeps the default -1, and code 0
                            // without a uuid gives -2.
                            callback.onUuidLoaded(apiResponse != null && apiResponse.code != 0 ? apiResponse.code : -2, "", null);
                        }
                    } else {
                        callback.onUuidLoaded(-2, "", null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据客户端的uuid从平台API换取访问凭证token
     */
    public static void fetchToken(Context context, String uuid, final TokenCallback callback) {
        try {
            // Only the uuid is set here, so the token parameter goes out empty.
            HttpRequester.getWithParams(context, "https://open.shida.evrovan.com/auth/access/token", new TokenRequestParams(uuid).toFormParams(),
                    new TextHttpResponseHandler() {
                @Override
                public void onFailure(final int statusCode, final Header[] headers, final String response, final Throwable error) {
                    callback.onTokenLoaded(-2, "", null, 0);
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final String response) {
                    if (statusCode == 200) {
                        ResponseData apiResponse = null;
                        try {
                            apiResponse = getGson().fromJson(response, ResponseData.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Success needs code 0, a data object and a non-empty token. expires is
                        // passed on as read, and every failure path passes 0 for it.
                        if (apiResponse != null && apiResponse.code == 0 && apiResponse.data != null && !TextUtils.isEmpty(apiResponse.data.token)) {
                            callback.onTokenLoaded(0, "", apiResponse.data.token, apiResponse.data.expires);
                        } else {
                            // Failure statuses follow fetchUuid: the server's non-zero code when
                            // one was parsed, otherwise -2.
                            callback.onTokenLoaded(apiResponse != null && apiResponse.code != 0 ? apiResponse.code : -2, "", null, 0);
                        }
                    } else {
                        callback.onTokenLoaded(-2, "", null, 0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得新闻资源
     *
     * @param channel 频道
     * @param count 需要获取的新闻条数
     */
    public static void fetchNews(Context context, String uuid, String token, String channel, int count, final NewsListCallback callback) {
        try {
            // The token and uuid both travel with the request, but only the uuid is part of the
            // signature.
            HttpRequester.getWithParams(context, "https://open.shida.evrovan.com/feed/getlist", new NewsPostData(uuid, token, channel, count).toFormParams(),
                    new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                    // A transport failure gives -2, while every other failure in this method gives
                    // -1.
                    callback.onNewsLoaded(-2, "", null, null);
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final String response) {
                    if (statusCode == 200) {
                        NewsResponseData apiResponse = null;
                        try {
                            apiResponse = getGson().fromJson(response, NewsResponseData.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Called with the parsed response, which may be null, before any callback
                        // runs.
                        onNewsResponse(apiResponse);

                        if (apiResponse != null && apiResponse.code == 0 && apiResponse.items != null && !apiResponse.items.isEmpty()) {
                            if (apiResponse.items == null) {
                                apiResponse.items = new ArrayList<>();
                            }

                            List<NewsItem> news = new ArrayList<>();
                            List<SogouADItemWraper> adList = new ArrayList<>();
                            // Ads are inserted at the front, which reverses their order. For
                            // example, items [ad A, news N, ad B] give news [N] and ads [B, A].
                            for (SogouNewsItem item : apiResponse.items) {
                                if (item.isAd()) {
                                    adList.add(0, new SogouADItemWraper(item));
                                } else {
                                    news.add(item);
                                }
                            }

                            // A page holding only ads counts as a failure. The server message is
                            // still passed on, but the ads are dropped.
                            if (news.isEmpty()) {
                                callback.onNewsLoaded(-1, apiResponse.message, null, null);
                            } else {
                                callback.onNewsLoaded(0, apiResponse.message, news, adList);
                            }
                        } else {
                            // A null parse, a non-zero code or an empty item list all give -1 with
                            // an empty message.
                            callback.onNewsLoaded(-1, "", null, null);
                        }
                    } else {
                        callback.onNewsLoaded(-1, "", null, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onNewsResponse(NewsResponseData apiResponse) {
    }

    /**
     * On success uuid is non-empty, and on failure it is null. In the calls shown, message is
     * always an empty string.
     */
    public interface UuidCallback {

        /**
         * @param status 错误码：非0是其他失败； 0是成功
         */
        void onUuidLoaded(int status, String message, String uuid);
    }

    /**
     * token and expires are set only when status is 0. Failures pass null and 0.
     */
    public interface TokenCallback {

        /**
         * @param status 错误码：非0是其他失败； 0是成功
         */
        void onTokenLoaded(int status, String message, String token, long expires);
    }

    /**
     * On success newsItems is non-empty and adItems may be empty. Every failure passes null for
     * both lists.
     */
    public interface NewsListCallback {

        /**
         * @param status 错误码：非0是其他失败； 0是成功
         * @param message 服务端返回的msg
         * @param newsItems 如果status是0，这list是一组新闻。
         * @param adItems 获取的广告list
         */
        void onNewsLoaded(int status, String message, List<NewsItem> newsItems, List<SogouADItemWraper> adItems);
    }

    static class BaseRequestParams {

        @Expose
        @SerializedName("appna")
        final String appName;

        @Expose
        @SerializedName("appid")
        final String appId;

        @Expose
        @SerializedName("t")
        final String timestamp;

        @Expose
        @SerializedName("token")
        final String token;

        @Expose
        @SerializedName("uuid")
        final String uuid;

        @Expose
        @SerializedName("sign")
        final String sign;

        @Expose
        @SerializedName("udid")
        final String deviceId;

        @Expose
        @SerializedName("openudid")
        final String openUdid;

        @Expose
        @SerializedName("pkg")
        final String packageName;

        @Expose
        @SerializedName("v")
        final String version;

        @Expose
        @SerializedName("sys")
        final String system;

        @Expose
        @SerializedName("app")
        final String appType;

        @Expose
        @SerializedName("nt")
        final String networkType;

        @Expose
        @SerializedName("pm")
        final String phoneModel;

        @Expose
        @SerializedName("fm")
        final String firmware;

        @Expose
        @SerializedName("sv")
        final String systemVersion;

        @Expose
        @SerializedName("mc")
        final String manufacturer;

        public BaseRequestParams(String token, String uuid) {
            this.appName = "YOUR_APP_NAME";
            this.appId = "YOUR_APP_ID";
            // Seconds since the epoch as text. Integer division drops the milliseconds, so 5999 ms
            // gives "5".
            this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            this.deviceId = DeviceInfoUtils.getImei2(SystemUtil.getContext());
            this.openUdid = DeviceInfoUtils.getAndroidId(SystemUtil.getContext());
            this.packageName = getPackageName2();
            this.version = DeviceInfoUtils.getAppVersionName(SystemUtil.getContext());
            this.system = "android";
            this.appType = "app";
            this.networkType = getNetworkType();
            this.phoneModel = DeviceInfoUtils.getModel();
            // The "fm" field carries DeviceInfoUtils.getManufacturer(), and the "mc" field, set
            // two lines below, carries getMacAddress2().
            this.firmware = DeviceInfoUtils.getManufacturer();
            this.systemVersion = Build.VERSION.RELEASE;
            this.manufacturer = DeviceInfoUtils.getMacAddress2(SystemUtil.getContext());
            // A null or empty token or uuid is sent as an empty string, so toFormParams never puts
            // null for either.
            this.token = TextUtils.isEmpty(token) ? "" : token;
            this.uuid = TextUtils.isEmpty(uuid) ? "" : uuid;
            // Must stay last, because buildSign() reads appId, appName, timestamp and uuid, which
            // would still be null if it ran earlier.
            this.sign = buildSign();
        }

        private String buildSign() {
            // Joins key=value pairs in a fixed order, with keys in alphabetical order and the
            // secret key between appna and t. The token and device fields are left out. With an
            // empty uuid the string ends in "&uuid=". The digest of the joined string becomes the
            // sign.
            String sign = "";
            sign += "appid=" + appId;
            sign += "&appna=" + appName;
            sign += "&secret_key=" + "YOUR_SECRET_KEY";
            sign += "&t=" + timestamp;
            sign += "&uuid=" + uuid;

            sign = StringUtils.digest(sign);
            return sign;
        }

        /**
         * Fields go out in a fixed order, and subclasses call this method and then append their
         * own fields.
         */
        public RequestParams toFormParams() {
            RequestParams params = new RequestParams();

            params.put("appna", appName);
            params.put("appid", appId);
            params.put("t", timestamp);
            params.put("token", token);
            params.put("uuid", uuid);
            params.put("sign", sign);

            params.put("udid", deviceId);
            params.put("openudid", openUdid);
            params.put("pkg", packageName);
            params.put("v", version);
            params.put("sys", system);
            params.put("app", appType);
            params.put("nt", networkType);
            params.put("pm", phoneModel);
            params.put("fm", firmware);
            params.put("sv", systemVersion);
            params.put("mc", manufacturer);

            return params;
        }
    }

    static class UuidRequestParams extends BaseRequestParams {
        public UuidRequestParams() {
            // The uuid request carries neither a token nor a uuid; both are sent empty.
            super("", "");
        }
    }

    static class TokenRequestParams extends BaseRequestParams {
        public TokenRequestParams(String uuid) {
            super("", uuid);
        }
    }

    static class NewsPostData extends BaseRequestParams {
        /**
         * mode, ad, api and trans stay null and are not added by toFormParams; only channel and
         * count are appended.
         */
        @Expose
        @SerializedName("mode")
        final String mode = null;

        @Expose
        @SerializedName("ad")
        final String ad = null;

        @Expose
        @SerializedName("api")
        final String api = null;

        @Expose
        @SerializedName("trans")
        final String trans = null;

        @Expose
        @SerializedName("channel")
        final String channel;

        @Expose
        @SerializedName("count")
        final String count;

        public NewsPostData(String uuid, String token, String channel, int count) {
            super(token, uuid);

            this.channel = channel;
            // count is sent as text, so 20 becomes "20".
            this.count = String.valueOf(count);
        }

        @Override
        public RequestParams toFormParams() {
            RequestParams params = super.toFormParams();

            params.put("channel", channel);
            params.put("count", count);

            return params;
        }
    }

    static class ResponseData {

        /**
         * Defaults to -1, so a body without a code field is treated as a failure carrying -1.
         */
        @Expose
        @SerializedName("code")
        int code = -1;

        @Expose
        @SerializedName("data")
        Data data;

        private ResponseData() {}

        static class Data {

            @Expose
            @SerializedName("uuid")
            String uuid;

            @Expose
            @SerializedName("token")
            String token;

            /**
             * Stays 0 when the response has no expires field.
             */
            @Expose
            @SerializedName("expires")
            long expires;
        }
    }

    static class NewsResponseData {

        @Expose
        @SerializedName("code")
        int code = -1;

        /**
         * Read from the "data" array, and each element goes through the registered SogouNewsItem
         * deserializer. The empty default covers a body with no data field.
         */
        @Expose
        @SerializedName("data")
        ArrayList<SogouNewsItem> items = new ArrayList<>();

        @Expose
        @SerializedName("msg")
        String message;

        private NewsResponseData() {}
    }
}
