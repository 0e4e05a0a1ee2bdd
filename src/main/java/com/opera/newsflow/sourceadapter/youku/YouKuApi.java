/*
 * Calls a YouKu open-API endpoint for three actions: listing channels to learn each channel's
 * track info, loading pages of a channel feed, and reporting visit events. Each request sends a
 * device description serialised from SystemInfo, together with an md5-signed SystemOpenInfo built
 * from that same string plus the action's parameters. loadFeed advances a per-channel page counter
 * and turns each returned component into a YouKuVideoItem. After a parsed page it calls
 * reportVisit, which uses cached track info or first fetches the channel list to fill the cache.
 * Results reach callers through FeedListener and ChannelListListener callbacks. The counter and
 * cache maps are static and shared by all calls.
 */
package com.opera.newsflow.sourceadapter.youku;

import android.content.Context;
import android.os.Build;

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
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.YouKuVideoItem;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

public class YouKuApi {
    private static final String URL = "https://openapi.youku.com/router/rest.json";
    private static Gson gson;
    /**
     * Last page number requested per channel key. A channel that has not been loaded yet has no
     * entry, so its first loadFeed asks for page 1.
     */
    private static Map<String, Integer> pageCounters = new HashMap();
    /**
     * Channel key to track info, filled by loadChannelTrackInfo and read by reportVisit. It is
     * cleared on every successful channel-list response before being refilled.
     */
    private static Map<String, String> trackInfos = new HashMap();

    static class SystemInfo {
        @Expose
        @SerializedName("ver")
        final String ver;
        @Expose
        @SerializedName("operator")
        final String operator;
        @Expose
        @SerializedName("os")
        final String os = "android";
        @Expose
        @SerializedName("osVer")
        final String osVersion = Build.VERSION.RELEASE;
        @Expose
        @SerializedName("network")
        final String network;
        @Expose
        @SerializedName("resolution")
        final String resolution;
        @Expose
        @SerializedName("btype")
        final String btype;
        @Expose
        @SerializedName("brand")
        final String brand;
        @Expose
        @SerializedName("device")
        final String device = "ANDROID";
        @Expose
        @SerializedName("appPackageKey")
        final String appPackageKey = SystemUtil.getContext().getPackageName();
        @Expose
        @SerializedName("imei")
        final String imei = DeviceInfoUtils.getImei2(SystemUtil.getContext());
        @Expose
        @SerializedName("yuid")
        final String yuid = DeviceInfoUtils.getDeviceIdentifier(SystemUtil.getContext());

        static class ScreenSize {
            final String width = String.valueOf(DeviceInfoUtils.getScreenWidth(SystemUtil.getContext()));
            final String height = String.valueOf(DeviceInfoUtils.getScreenHeight(SystemUtil.getContext()));

            private ScreenSize() {
            }

            /**
             * Puts height first, so a screen 1080 wide and 1920 high gives "1920*1080".
             */
            private String getResolution() {
                return this.height + "*" + this.width;
            }
        }

        private SystemInfo() {
            this.ver = DeviceInfoUtils.getAppVersionName(SystemUtil.getContext());
            this.operator = YouKuApi.getOperator();
            this.network = YouKuApi.getNetworkType();
            this.btype = DeviceInfoUtils.getModel();
            this.brand = DeviceInfoUtils.getBrand();
            this.resolution = new ScreenSize().getResolution();
        }
    }

    private static Gson getGson() {
        if (gson == null) {
            // Parses YouKuVideoItem through its own parseJson instead of field reflection. A
            // JSONException there yields null for that item rather than failing the whole parse.
            gson = new GsonBuilder().registerTypeAdapter(YouKuVideoItem.class, new JsonDeserializer<YouKuVideoItem>() {
                @Override
                public YouKuVideoItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    try {
                        return YouKuVideoItem.parseJson(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }).excludeFieldsWithoutExposeAnnotation().create();
        }
        return gson;
    }

    /**
     * Maps the connection to the code string sent as "network". A disconnected device gives "0"
     * before the type is checked, Wi-Fi gives "WIFI", and any type not listed falls to "999".
     */
    private static String getNetworkType() {
        if (!DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
            return "0";
        }
        switch (DeviceInfoUtils.getConnectionType(SystemUtil.getContext())) {
            case TYPE_2G:
                return "2";
            case TYPE_3G:
                return "3";
            case WIFI:
                return "WIFI";
            case TYPE_4G:
                return "4";
            case TYPE_CELL_UNKNOWN:
                return "1";
            default:
                return "999";
        }
    }

    private static String getOperator() {
        Context context = SystemUtil.getContext();
        // Joins the two codes with no separator, so MCC "460" and MNC "01" give "46001".
        return DeviceInfoUtils.getMcc(context) + DeviceInfoUtils.getMnc(context);
    }

    private static void loadChannelTrackInfo(Context context, final ChannelListListener listener) {
        try {
            // Serialised once and reused: the same string is both sent as system_info and included
            // in the signed parameters, so the two must match character for character.
            String jsonExceptSign = getGson().toJson(new SystemInfo());
            SystemOpenInfo sys = new SystemOpenInfo("youku.pgc.open.channel.list");
            sys.signWithSystemInfo(jsonExceptSign);
            String jsonSign = getGson().toJson(sys);
            RequestParams httpParams = new RequestParams();
            httpParams.put("system_info", jsonExceptSign);
            httpParams.put("opensysparams", jsonSign);
            // Response handling runs in callbacks after this method returns. A failure response is
            // ignored, so the listener is then never called.
            HttpRequester.getWithParams(context, URL, httpParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Cleared even when msg is not "success", so a failed listing leaves the cache
                    // empty and the listener is not notified.
                    trackInfos.clear();
                    if (response.optString("msg").equals("success")) {
                        JSONArray jsonArray = response.optJSONArray("result");
                        // A missing "result" array makes optJSONArray return null and length()
                        // throw here, so the listener is not called.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String channelKey = jsonArray.optJSONObject(i).optString("channel_key");
                            String trackInfo = jsonArray.optJSONObject(i).optString("track_info");
                            // A later entry with the same channel_key overwrites an earlier one.
                            trackInfos.put(channelKey, trackInfo);
                        }
                        listener.onChannelsLoaded();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a "visit" for the channel. With cached track info the report goes out at once.
     * Otherwise the channel list is fetched first and the report is sent from its callback.
     */
    private static void reportVisit(final String channelKey) {
        if (trackInfos.containsKey(channelKey)) {
            reportEvent(SystemUtil.getContext(), channelKey, "visit", (String) trackInfos.get(channelKey));
        } else {
            loadChannelTrackInfo(SystemUtil.getContext(), new ChannelListListener() {
                @Override
                public void onChannelsLoaded() {
                    // If the refreshed list did not contain this channel, the map lookup returns
                    // null and that value is passed on as the track info.
                    YouKuApi.reportEvent(SystemUtil.getContext(), channelKey, "visit", (String) YouKuApi.trackInfos.get(channelKey));
                }
            });
        }
    }

    /**
     * Sends one event to the data-report action. The four business parameters go into the query
     * and are also signed by buildReportParams, so their values must be the same strings in both
     * places. The response is only logged, and any exception while building the request is caught
     * and printed.
     */
    public static void reportEvent(Context context, String channelKey, String event, String trackInfo) {
        try {
            String jsonExceptSign = getGson().toJson(new SystemInfo());
            SystemOpenInfo sys = new SystemOpenInfo("youku.pgc.open.data.report");
            sys.buildReportParams(jsonExceptSign, channelKey, event, trackInfo);
            String jsonSign = getGson().toJson(sys);
            RequestParams httpParams = new RequestParams();
            httpParams.put("channel_key", channelKey);
            httpParams.put("extra", "{}");
            httpParams.put("event_id", event);
            httpParams.put("track_info", trackInfo);
            httpParams.put("system_info", jsonExceptSign);
            httpParams.put("opensysparams", jsonSign);
            HttpRequester.getWithParams(context, URL, httpParams, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    OpLog.log("YouKuApi", "YouKu onSuccess responseString: code = " + statusCode + ",headers = " + headers + ",response = " + responseString);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static NewsItem.Image parseImage(JSONObject imageJson) throws JSONException {
        // getString throws JSONException when "url" is absent; in loadFeed that exception is
        // caught and the whole page is reported as failed.
        return new NewsItem.Image(imageJson.getString("url"));
    }

    private static NewsItem.Image createImage(String url, int width, int height) throws JSONException {
        return new NewsItem.Image(url, width, height);
    }

    /**
     * Requests the next page for channelKey and reports the outcome to listener as code 0
     * (success, possibly with no items) or -1 (failure). The counter is advanced before the
     * request, so calling this twice for a channel asks for pages 1 and 2. isRefresh is not read
     * here.
     */
    public static void loadFeed(Context context, final String channelKey, boolean isRefresh, final FeedListener listener) {
        Integer num = (Integer) pageCounters.get(channelKey);
        final List<String> trackInfoList = new ArrayList();
        if (num == null) {
            num = Integer.valueOf(0);
        }
        // Captured so the error path can tell whether another loadFeed for this channel has moved
        // the counter since this request was sent.
        final Integer valueOf = Integer.valueOf(num.intValue() + 1);
        pageCounters.put(channelKey, valueOf);
        String jsonExceptSign = getGson().toJson(new SystemInfo());
        SystemOpenInfo sys = new SystemOpenInfo("youku.pgc.open.feed.load");
        // The page number signed here is the one just stored, the same value sent as page_no
        // below; a different value in either place would make the signature not match the query.
        sys.buildFeedParams(jsonExceptSign, channelKey, ((Integer) pageCounters.get(channelKey)).intValue());
        String jsonSign = getGson().toJson(sys);
        RequestParams httpParams = new RequestParams();
        httpParams.put("channel_key", channelKey);
        httpParams.put("biz_context", "{}");
        httpParams.put("page_no", pageCounters.get(channelKey));
        // Fixed at 10, matching the page_size that buildFeedParams signs.
        httpParams.put("page_size", Integer.valueOf(10));
        httpParams.put("system_info", jsonExceptSign);
        httpParams.put("opensysparams", jsonSign);
        HttpRequester.getWithParams(context, URL, httpParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Exception e;
                if (response != null) {
                    try {
                        // Only error == 1 leads to parsing. Any other value ends the call: a
                        // non-zero status is passed on as a failure with the server's msg, while
                        // status 0 counts as success with no items and hasNext false.
                        if (response.optInt("error") != 1) {
                            if (response.optInt("status") != 0) {
                                listener.onFeedLoaded(-1, response.optString("msg"), false, null);
                                return;
                            }
                            listener.onFeedLoaded(0, "", false, null);
                            return;
                        }
                        JSONObject result = response.optJSONObject("result");
                        // The initial capacity is the number of keys in result, not the number of
                        // components. A null result throws here, which is handled by the catch
                        // below.
                        List<YouKuVideoItem> videoItems = new ArrayList(result.length());
                        JSONArray components = result.optJSONArray("components");
                        int i = 0;
                        // The loop stops only through the return in its else branch. If
                        // "components" is absent, the loop is skipped and the code after it
                        // reports an empty list.
                        while (components != null) {
                            if (i < components.length()) {
                                YouKuVideoItem youKuVideoItem = new YouKuVideoItem();
                                // Each item records the channel key it was loaded from in videoId.
                                youKuVideoItem.videoId = channelKey;
                                JSONObject itemJson = components.getJSONObject(i);
                                youKuVideoItem.type = itemJson.optJSONObject("template").optString("type");
                                JSONObject itemResult = itemJson.optJSONObject("itemResult");
                                youKuVideoItem.trackInfo = itemResult.optJSONObject("action").optString("trackInfo");
                                // Stays at this value for any type other than "video" or "ad". The
                                // item is then added with only its type, videoId and trackInfo
                                // set.
                                char c = 65535;
                                // Switches on the string's hash and then confirms with equals,
                                // giving 0 for "video" and 1 for "ad". If equals fails under the
                                // first case, control falls into the second case, whose equals
                                // also fails, so c keeps its default.
                                switch (youKuVideoItem.type.hashCode()) {
                                    case 3107:
                                        if (youKuVideoItem.type.equals("ad")) {
                                            c = 1;
                                            break;
                                        }
                                    case 112202875:
                                        if (youKuVideoItem.type.equals("video")) {
                                            c = 0;
                                            break;
                                        }
                                }
                                JSONArray videoArray;
                                switch (c) {
                                    case 0:
                                        // A video item takes its fields from preview, uploader,
                                        // action.extra and poster.cover. Any of those objects
                                        // missing makes optJSONObject return null, and the next
                                        // call on it throws.
                                        youKuVideoItem.duration = itemResult.optJSONObject("preview").optInt("duration");
                                        youKuVideoItem.publicTime = itemResult.optLong("publishTime");
                                        youKuVideoItem.name = itemResult.optJSONObject("uploader").optString("name");
                                        youKuVideoItem.value = itemResult.optJSONObject("action").optJSONObject("extra").optString("value");
                                        youKuVideoItem.title = itemResult.optString("title");
                                        youKuVideoItem.images.add(parseImage(itemResult.optJSONObject("poster").optJSONObject("cover")));
                                        break;
                                    case 1:
                                        JSONObject adItemResult = itemResult.optJSONObject("bid");
                                        JSONObject nativeResult = adItemResult.optJSONObject("native");
                                        // Only the first image of the ad content is used. Its url,
                                        // width and height become the item's single image.
                                        JSONObject imageResult = nativeResult.optJSONObject("content").optJSONArray("image").optJSONObject(0);
                                        youKuVideoItem.furl = nativeResult.optString("furl");
                                        youKuVideoItem.thumbnailUrl = nativeResult.optString("turl");
                                        youKuVideoItem.downloadUrl = nativeResult.optString("download_url");
                                        // Ads carry no publish time, so the time of parsing is
                                        // used instead.
                                        youKuVideoItem.publicTime = System.currentTimeMillis();
                                        youKuVideoItem.images.add(createImage(imageResult.optString("url"), imageResult.optInt("width"), imageResult.optInt("height")));
                                        youKuVideoItem.name = nativeResult.optJSONObject("content").optString("source");
                                        youKuVideoItem.title = nativeResult.optJSONObject("content").optString("title");
                                        youKuVideoItem.nativeTemplateId = nativeResult.optInt("native_template_id");
                                        // View and click tracking URLs are copied in response
                                        // order. Either array may be absent, in which case its
                                        // list stays as it was.
                                        if (nativeResult.optJSONArray("vurl") != null) {
                                            for (int j = 0; j < nativeResult.optJSONArray("vurl").length(); j++) {
                                                youKuVideoItem.viewUrls.add(nativeResult.optJSONArray("vurl").getString(j));
                                            }
                                        }
                                        if (nativeResult.optJSONArray("curl") != null) {
                                            for (int k = 0; k < nativeResult.optJSONArray("curl").length(); k++) {
                                                youKuVideoItem.clickUrls.add(nativeResult.optJSONArray("curl").optString(k));
                                            }
                                        }
                                        videoArray = nativeResult.optJSONObject("content").optJSONArray("video");
                                        if (videoArray != null) {
                                            // When the ad has video, its first entry supplies the
                                            // playback URL and the duration.
                                            youKuVideoItem.value = videoArray.optJSONObject(0).optString("url");
                                            // The duration arrives as a string. A non-numeric
                                            // value throws NumberFormatException, which the catch
                                            // below turns into a failed page.
                                            youKuVideoItem.duration = Integer.valueOf(videoArray.optJSONObject(0).optString("duration"));
                                            break;
                                        }
                                        break;
                                }
                                trackInfoList.add(youKuVideoItem.trackInfo);
                                videoItems.add(youKuVideoItem);
                                i++;
                            } else {
                                // A page that parses completely, even one with no components,
                                // reports a visit for the channel and passes on the server's
                                // hasNext flag.
                                YouKuApi.reportVisit(channelKey);
                                listener.onFeedLoaded(0, "", result.optBoolean("hasNext"), videoItems);
                                return;
                            }
                        }
                        YouKuApi.reportVisit(channelKey);
                        listener.onFeedLoaded(0, "", result.optBoolean("hasNext"), videoItems);
                        return;
                    } catch (Exception e2) {
                        e = e2;
                        e.printStackTrace();
                        // Rolls back this request's page increment only if the counter still holds
                        // the value this call set. For example, the counter goes from 2 to 3,
                        // parsing fails, and it returns to 2. If another call has since moved it
                        // to 4, it is left at 4.
                        if (valueOf.equals(pageCounters.get(channelKey))) {
                            pageCounters.put(channelKey, Integer.valueOf(valueOf.intValue() - 1));
                        }
                        listener.onFeedLoaded(-1, "", false, null);
                        return;
                    }
                }
                // A null body is treated as success with no items.
                listener.onFeedLoaded(0, "", false, null);
            }

            // The remaining overloads handle bodies that are not a JSON object. Failures report -1
            // and successes report 0, always with no items, and none of them roll back the page
            // counter.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFeedLoaded(-1, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFeedLoaded(-1, "", false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                listener.onFeedLoaded(0, "", false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                listener.onFeedLoaded(0, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                listener.onFeedLoaded(-1, "", false, null);
            }
        });
    }

    public interface ChannelListListener {
        void onChannelsLoaded();
    }

    public interface FeedListener {
        void onFeedLoaded(int code, String message, boolean hasNext, List<YouKuVideoItem> items);
    }

    /**
     * Signed request envelope serialised into the "opensysparams" parameter. sign starts as "", so
     * the envelope still serialises if signing fails; the sign field itself is never part of the
     * signed set.
     */
    public static class SystemOpenInfo {
        @Expose
        @SerializedName("client_id")
        final String clientId;
        @Expose
        @SerializedName("timestamp")
        final String timestamp;
        @Expose
        @SerializedName("version")
        final String version;
        @Expose
        @SerializedName("sign_method")
        final String signMethod;
        @Expose
        @SerializedName("sign")
        String sign;
        @Expose
        @SerializedName("action")
        final String action;

        public SystemOpenInfo(String action) {
            this.clientId = "YOUR_CLIENT_ID";
            // The timestamp is in whole seconds. It is fixed here and reused by sign, so the
            // signed timestamp equals the one sent.
            this.timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            this.version = "3.0";
            this.signMethod = "md5";
            this.sign = "";
            this.action = action;
        }

        /**
         * Signs only the common fields and system_info; the channel-list action has no business
         * parameters.
         */
        private void signWithSystemInfo(String systemInfo) {
            sign(systemInfo, null);
        }

        /**
         * pageNo must be the same value sent as page_no, and the other three entries must mirror
         * the query parameters loadFeed adds.
         */
        public void buildFeedParams(String systemInfo, String channelKey, int pageNo) {
            TreeMap<String, Object> params = new TreeMap<>();
            params.put("channel_key", channelKey);
            params.put("page_no", pageNo);
            params.put("page_size", 10);
            params.put("biz_context", "{}");
            sign(systemInfo, params);
        }

        private void buildReportParams(String systemInfo, String channelKey, String event, String trackInfo) {
            TreeMap<String, Object> params = new TreeMap<>();
            params.put("channel_key", channelKey);
            params.put("event_id", event);
            params.put("track_info", trackInfo);
            params.put("extra", "{}");
            sign(systemInfo, params);
        }

        /**
         * Merges the common fields, which must equal the envelope's own values, with the action's
         * parameters into one TreeMap. This keeps keys in ascending order, which fixes the order
         * of the concatenation. Any exception leaves sign at its earlier value, "" on a new
         * object.
         */
        private void sign(String systemInfo, TreeMap<String, Object> params) {
            TreeMap<String, Object> allParams = new TreeMap<>();
            allParams.put("action", action);
            allParams.put("system_info", systemInfo);
            allParams.put("client_id", "YOUR_CLIENT_ID");
            allParams.put("timestamp", timestamp);
            allParams.put("version", "3.0");
            allParams.put("sign_method", "md5");
            // A parameter with the same key as a common field would replace it here, since putAll
            // runs after the common fields are added.
            if (params != null) {
                allParams.putAll(params);
            }
            try {
                sign = computeSign(allParams, "YOUR_CLIENT_SECRET");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Concatenates the sorted keys with their URL-encoded values, appends the secret and hashes the result.
        private static String computeSign(TreeMap<String, Object> params, String secret) throws Exception {
            // A null value would make toString throw; the exception propagates to sign, which
            // leaves sign unchanged.
            StringBuffer buffer = new StringBuffer();
            for (Map.Entry entry : params.entrySet()) {
                buffer.append((String) entry.getKey());
                // Each value is URL-encoded as UTF-8 while its key is appended unencoded. For
                // example, channel_key "a b" adds "channel_keya+b".
                buffer.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
            StringBuffer signSource = buffer.append(secret);
            String result;
            try {
                // If hashing throws, null is returned and sign is serialised as null.
                result = StringUtils.md5(signSource.toString());
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }
    }
}
