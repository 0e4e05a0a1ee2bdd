/*
 * Fetches a page of news and ads from the Baidu content API. fetchNews serializes a PostData,
 * which gathers the app id, the current time, a Data block describing the device, network and
 * requested content, and a signature over them. It posts this as JSON and turns the reply into
 * news items and ads for a ResultCallback. One lazily built Gson handles the signing, the request
 * and the reply, and a static per-channel counter supplies the page index, so each request for a
 * channel asks for the next page.
 */
package com.opera.newsflow.sourceadapter.baidu;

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
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.nio.charset.UnsupportedCharsetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import com.loopj.android.http.TextHttpResponseHandler;


public class BaiduApi {

    /**
     * Top-level request body: app id, wall-clock time in milliseconds, the request data and its
     * signature.
     */
    static class PostData {
        @Expose
        @SerializedName("appsid")
        final String appId;

        @Expose
        @SerializedName("timestamp")
        final long timestamp;

        @Expose
        @SerializedName("data")
        final Data data;

        @Expose
        @SerializedName("signature")
        final String signature;

        PostData(String channel, int pageSize, List<Integer> newsIds, List<Integer> videoIds){
            appId = getAppId();
            timestamp = System.currentTimeMillis();
            data = new Data(channel, pageSize, newsIds, videoIds);
            // The signature is StringUtils.digest of the decimal timestamp, the app secret and the
            // data's JSON joined into one string. It uses the same Gson as fetchNews, so the
            // signed JSON matches the data that is sent.
            signature = StringUtils.digest(timestamp + getAppSecret() + getGson().toJson(data));
        }

        static class Data {
            @Expose
            @SerializedName("baiduid")
            final String baiduId;

            @Expose
            @SerializedName("device")
            final Device device;

            @Expose
            @SerializedName("network")
            final Network network;

            @Expose
            @SerializedName("contentParams")
            final ContentParams contentParams;

            Data(String channel, int pageSize, List<Integer> newsIds, List<Integer> videoIds){
                // baiduid is the digest of the device identifier, not the identifier itself.
                baiduId = StringUtils.digest(DeviceInfoUtils.getDeviceIdentifier(SystemUtil.getContext()));
                device = new Device();
                network = new Network();
                // Counts requests per raw channel string, before any query parsing, and sends the
                // count as pageIndex: the first request for a channel is page 1, the next page 2.
                // The count rises even if the request later fails.
                Integer count = requestCounts.get(channel);
                if (count == null)
                    count = new Integer(0);
                count++;
                requestCounts.put(channel, count);

                int cid = -1;
                int listScene = 0;
                int videoDataType = 0;
                // The channel may be a query string carrying cid, listScene and videoDataType
                Map<String, String> parts = parseQuery(channel);
                // Example: "cid=7&listScene=1&videoDataType=2" gives cid 7, listScene 1 and
                // videoDataType 2. Without a cid key, channel becomes null and cid stays -1.
                if (!parts.isEmpty()) {
                    channel = parts.get("cid");
                    // A missing or non-numeric listScene throws before videoDataType is read, so
                    // both keep 0 in that case.
                    try {
                        listScene = Integer.parseInt(parts.get("listScene"));
                        videoDataType = Integer.parseInt(parts.get("videoDataType"));
                    }catch (NumberFormatException nfe) {
                    }
                }
                // A plain numeric channel such as "7" has no '=' and is parsed here directly. Any
                // other unparsable text leaves cid at -1.
                try {
                    cid = Integer.parseInt(channel);
                } catch (NumberFormatException nfe) {
                }
                ArrayList<ContentTypeInfo> contentTypeInfos = new ArrayList<ContentTypeInfo>();
                // videoDataType 2 requests only dataType 2 with videoIds. A cid below 0 sends
                // newsIds as dataType 0 and videoIds as dataType 2. Otherwise both data types
                // carry just the one cid.
                if (videoDataType == 2) {
                    contentTypeInfos.add(new ContentTypeInfo(2,
                            toIntArray(videoIds)));
                } else {
                    if (cid < 0) {
                        contentTypeInfos.add(new ContentTypeInfo(0,
                                                    toIntArray(newsIds)));
                        contentTypeInfos.add(new ContentTypeInfo(2,
                                                    toIntArray(videoIds)));
                    }
                    else {
                        int[] cids = {cid};
                        contentTypeInfos.add(new ContentTypeInfo(0,
                                                    cids));
                        contentTypeInfos.add(new ContentTypeInfo(2,
                                                    cids));
                    }
                }
                this.contentParams = new ContentParams(pageSize, count, cid, listScene, contentTypeInfos);
            }

            /**
             * The list and each element must be non-null, since elements are unboxed.
             */
            private static int[] toIntArray(List<Integer> ids) {
                int[] result = new int[ids.size()];
                for (int i=0; i<ids.size(); i++)
                    result[i] = ids.get(i);
                return result;
            }

            /**
             * Splits on '&' and then on '='. A piece needs exactly one '=' and a non-empty value,
             * so "a=" and "a=b=c" are skipped. A repeated key keeps its last value.
             */
            private static Map<String, String> parseQuery(String url) {
                Map<String, String> m = new HashMap<String, String>();
                if (TextUtils.isEmpty(url))
                    return m;
                String[] parts = url.split("&");
                for (String p: parts) {
                    if (!p.contains("="))
                        continue;
                    String[] kv = p.split("=");
                    if (kv == null || kv.length != 2)
                        continue;
                    m.put(kv[0], kv[1]);
                }

                return m;
            }

            static class ContentParams {
                @Expose
                @SerializedName("pageSize")
                final int pageSize;

                @Expose
                @SerializedName("pageIndex")
                final int pageIndex;

                @Expose
                @SerializedName("catIds")
                final int[] catIds;

                /**
                 * Always sent as 0.
                 */
                @Expose
                @SerializedName("contentType")
                int contentType = 0;

                @Expose
                @SerializedName("listScene")
                final int listScene;

                @Expose
                @SerializedName("contentTypeInfos")
                ArrayList<ContentTypeInfo> contentTypeInfos;

                ContentParams(int pageSize, int pageIndex, int catId, int listScene, ArrayList<ContentTypeInfo> cti) {
                    this.pageSize = pageSize;
                    this.pageIndex = pageIndex;
                    // Only a positive category id goes into catIds. A cid of 0 or -1 leaves it
                    // null, which this Gson omits from the JSON.
                    if (catId > 0) {
                        int[] ci = new int[1];
                        ci[0] = catId;
                        this.catIds = ci;
                    }
                    else
                        this.catIds = null;
                    this.listScene = listScene;
                    this.contentTypeInfos = cti;
                }
            }

            static class ContentTypeInfo {
                @Expose
                @SerializedName("dataType")
                int dataType = 0;

                @Expose
                @SerializedName("catIds")
                final int[] catIds;

                ContentTypeInfo(int dt, int[] ids) {
                    dataType = dt;
                    catIds = ids;
                }
            }

            static class Device {
                @Expose
                @SerializedName("deviceType")
                final String deviceType;

                @Expose
                @SerializedName("osType")
                final String osType;

                @Expose
                @SerializedName("osVersion")
                final String osVersion;

                @Expose
                @SerializedName("vendor")
                final String vendor;

                @Expose
                @SerializedName("model")
                final String model;

                @Expose
                @SerializedName("screenSize")
                final ScreenSize screenSize;

                @Expose
                @SerializedName("udid")
                final UDID udid;

                Device() {
                    deviceType = "1";
                    osType = "1";
                    osVersion = Build.VERSION.RELEASE;
                    vendor = DeviceInfoUtils.getManufacturer();
                    model = DeviceInfoUtils.getModel();
                    screenSize = new ScreenSize();
                    udid = new UDID();
                }

                static class ScreenSize {
                    @Expose
                    @SerializedName("width")
                    final String width = String.valueOf(DeviceInfoUtils.getScreenWidth(SystemUtil.getContext()));

                    @Expose
                    @SerializedName("height")
                    final String height = String.valueOf(DeviceInfoUtils.getScreenHeight(SystemUtil.getContext()));
                }

                static class UDID {
                    @Expose
                    @SerializedName("imei")
                    final String imei = DeviceInfoUtils.getImei2(SystemUtil.getContext());

                    @Expose
                    @SerializedName("imeiMd5")
                    final String imeiMd5 = DeviceInfoUtils.getImeiHash();

                    @Expose
                    @SerializedName("androidId")
                    final String androidId = DeviceInfoUtils.getAndroidId(SystemUtil.getContext());
                }
            }

            static class Network {
                @Expose
                @SerializedName("connectionType")
                final String connectionType;

                @Expose
                @SerializedName("operatorType")
                final String operatorType;

                @Expose
                @SerializedName("ipv4")
                final String ipv4;

                @Expose
                @SerializedName("cellularId")
                final String cellularId;

                @Expose
                @SerializedName("cookie")
                final String cookie;

                @Expose
                @SerializedName("wifiAps")
                final WifiAp wifiAps;

                Network() {
                    connectionType = getConnectionType();
                    operatorType = getOperatorType();
                    ipv4 = DeviceInfoUtils.getLocalIpv4();
                    cellularId = DeviceInfoUtils.getCellId(SystemUtil.getContext());
                    cookie = "";
                    wifiAps = new WifiAp();
                }

                /**
                 * Has no fields, so it serializes as an empty JSON object.
                 */
                static class WifiAp {

                }
            }
        }
    }

    /**
     * Gson fills this through the private constructor, so the lists start empty. A JSON null for
     * items or ads replaces them with null, which fetchNews checks.
     */
    static class ResponseData {

        @Expose
        @SerializedName("baseResponse")
        BaseResponse baseResponse;

        @Expose
        @SerializedName("items")
        ArrayList<BaiduNewsItem> items = new ArrayList<BaiduNewsItem>();

        @Expose
        @SerializedName("ads")
        ArrayList<BaiduADItem> ads = new ArrayList<BaiduADItem>();

        private ResponseData() {}

		static class BaseResponse {
            @Expose
            @SerializedName("code")
            int code;

            @Expose
            @SerializedName("msg")
            String message;
        }

		static class ContentInfo {

		}
    }

    public interface ResultCallback {
        void onResult(int err, String errStr, List<NewsItem> news, List<BaiduADItem> ads);
    }

    /**
     * Built once, on first use by getGson, and shared by request signing, request serialization
     * and reply parsing.
     */
    private static Gson gson;

    private static Gson getGson() {
        if (gson == null) {
            // BaiduNewsItem objects are built by BaiduNewsItem.parseElement instead of field by
            // field. Every other type goes field by field, and only @Expose fields are read or
            // written, so BaiduADItem's createTime is neither sent nor parsed.
            gson = new GsonBuilder().registerTypeAdapter(BaiduNewsItem.class, new JsonDeserializer() {
                @Override
                public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return deserializeNewsItem(json, typeOfT, context);
                }

                public BaiduNewsItem deserializeNewsItem(JsonElement json, Type typeOfT,
                                                    JsonDeserializationContext context) throws JsonParseException {
                    BaiduNewsItem ni = BaiduNewsItem.parseElement(json);
                    return ni;
                }
            }).excludeFieldsWithoutExposeAnnotation().create();
        }

        return gson;
    }
    private static String getConnectionType() {
        String r = "0";
        // Gives "0" when not connected. Otherwise each connection type maps to a fixed code, such
        // as WIFI to "100" and TYPE_4G to "4", and any unlisted type maps to "999".
        if (DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
            DeviceInfoUtils.ConnectionType ct = DeviceInfoUtils.getConnectionType(SystemUtil.getContext());
            switch (ct) {
                case WIFI:
                    r = "100";
                    break;
                case ETHERNET:
                    r = "101";
                    break;
                case TYPE_2G:
                    r = "2";
                    break;
                case TYPE_3G:
                    r = "3";
                    break;
                case TYPE_4G:
                    r = "4";
                    break;
                case TYPE_CELL_UNKNOWN:
                    r = "1";
                    break;
                default:
                    r = "999";
                    break;
            }
        }
        return r;
    }

    private static Map<String, String> carrierCodes = new HashMap<String, String>();
    static {
        carrierCodes.put("CMCC", "1");
        carrierCodes.put("TELECOM", "2");
        carrierCodes.put("UNICOM", "3");
    }

    private static String getOperatorType() {
        String[] carrierInfo = DeviceInfoUtils.getCarrierInfo(SystemUtil.getContext());
        String r = "0";
        // Needs exactly two carrier entries and uses the first as the name, matched
        // case-sensitively. "UNICOM" gives "3", an unknown non-empty name gives "99", and no
        // usable name gives "0".
        if (carrierInfo != null && carrierInfo.length == 2) {
            String carrier = carrierInfo[0];
            if (!TextUtils.isEmpty(carrier)) {
                if (carrierCodes.containsKey(carrier))
                    r = carrierCodes.get(carrier);
                else
                    r = "99";
            }
        }
        return r;
    }

    /**
     * Keyed by the raw channel string passed to fetchNews. Nothing here resets it, so page indexes
     * keep rising while the process runs.
     */
    private static Map<String, Integer> requestCounts = new HashMap<String, Integer>();

    /**
     * Builds and posts the request, then reports through callback. It gives err 0 with both lists
     * on success, -1 when the body cannot be parsed, -2 when the HTTP status or baseResponse code
     * is not 200, and -3 on a transport failure. Only the API-code error passes on the server's
     * message.
     */
    public static void fetchNews(Context context, String channel, int pageSize,
                                 List<Integer> newsIds, List<Integer> videoIds, final ResultCallback callback) {
        Gson gson = getGson();
        String data = gson.toJson(new PostData(channel, pageSize, newsIds, videoIds));
        try {
            StringEntity entity = new StringEntity(data, "UTF-8");
            entity.setContentType("application/json");
            HttpRequester.post(context, "https://cpu-openapi.baidu.com/api/v2/data/list", entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] headers, String response) {
                    if(code == HttpStatus.SC_OK) {
                        ResponseData rd = null;
                        try {
                            rd = getGson().fromJson(response, ResponseData.class);
                        }
                        catch (Exception e) {
                            // A parse error is printed and leaves rd null, which leads to err -1.
                            e.printStackTrace();
                        }
                        if (rd != null) {
                            if (rd.items == null)
                                rd.items = new ArrayList<BaiduNewsItem>();
                            if (rd.ads == null)
                                rd.ads = new ArrayList<BaiduADItem>();

                            // On success both lists are copied into new lists, the news typed as
                            // NewsItem for the callback.
                            if(rd.baseResponse.code == HttpStatus.SC_OK)
                                callback.onResult(0, rd.baseResponse.message, new ArrayList<NewsItem>(rd.items), new ArrayList<BaiduADItem>(rd.ads));
                            else
                                callback.onResult(-2, rd.baseResponse.message, null, null);
                        }
                        else {
                            callback.onResult(-1, "", null, null);
                        }
                    }
                    else {
                        callback.onResult(-2, "", null, null);
                    }
                }

                @Override
                public void onFailure(int code, Header[] headers, String response, Throwable t) {
                    callback.onResult(-3, "", null, null);
                }
            });
        } catch (UnsupportedCharsetException e) {
            // If the entity cannot be built, the exception is printed and callback is never
            // called.
            e.printStackTrace();
        }
    }

    private static String getAppId() {
        String appId = OnlineConfiguration.getInstance().getConfig().homeNews.baiduAppId;
        // Falls back to a fixed string when the online configuration has no app id; getAppSecret
        // does the same for the secret.
        return TextUtils.isEmpty(appId) ? "YOUR_BAIDU_APP_ID" : appId;
    }

    private static String getAppSecret() {
        String appSecret = OnlineConfiguration.getInstance().getConfig().homeNews.baiduAppSecret;
        return TextUtils.isEmpty(appSecret) ? "YOUR_BAIDU_APP_SECRET" : appSecret;
    }
}
