/*
 * Fetches one page of novel entries from a partner HTTP API and turns the reply into
 * Novel17kDataItem objects for a Callback. loadItems serializes a new PostData, which carries the
 * page number and device and network details, into a JSON body and posts it. Only the JSON-object
 * success handler builds a list; it reads code, msg and data through parseResponse. Every other
 * handler reports to the callback without a list, and a 304 status counts as success. The page
 * counter lives in a static map, so each call asks for the page after the previous one.
 */
package com.opera.newsflow.sourceadapter.novel17k;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.SystemUtil;

import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NewsEntry;
import com.loopj.android.http.JsonHttpResponseHandler;

public class Novel17kApi {
    /**
     * Formats times in the device's default time zone, with English locale symbols.
     */
    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static Gson gson;

    /**
     * In this class url is always "", and newsList is non-null only when a JSON-object reply with
     * code 0 and an array under data has been parsed.
     */
    public interface Callback {
        void onResult(boolean success, String msg, String url, List<? extends NewsEntry> newsList);
    }
    
    /**
     * Maps a carrier name to the operator code sent in the request; getOperatorType returns "99"
     * for names not listed here.
     */
    private static Map<String, String> operatorCodes = new HashMap<>();

    static {
        operatorCodes.put("CMCC", "1");
        operatorCodes.put("TELECOM", "2");
        operatorCodes.put("UNICOM", "3");
    }

    private static String currentTimestamp() {
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Network type code sent to the partner API.
     * 0       not connected
     * 2       2G
     * 3       3G
     * 4       4G
     * 100     WiFi
     * 999     other
     */
    private static String getConnectionType() {
        // Checked before the connection type, so a disconnected device always sends "0" whatever
        // type it last had.
        if (!DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
            return "0";
        }
        
        DeviceInfoUtils.ConnectionType connectionType
                = DeviceInfoUtils.getConnectionType(SystemUtil.getContext());
        switch (connectionType) {
            case WIFI:
                return "100";
            case TYPE_4G:
                return "4";
            case TYPE_3G:
                return "3";
            case TYPE_2G:
                return "2";
            default:
                return "999";
        }
    }
    
    private static String getOperatorType() {
        String[] carrierInfo = DeviceInfoUtils.getCarrierInfo(SystemUtil.getContext());
        // Only a two-element result is used, and its first element is the carrier name; anything
        // else sends "0".
        if (carrierInfo == null || carrierInfo.length != 2) {
            return "0";
        }
        
        String name = carrierInfo[0];
        if (TextUtils.isEmpty(name)) {
            return "0";
        }
        // For example, "UNICOM" gives "3", and any other non-empty name gives "99".
        return operatorCodes.containsKey(name) ? operatorCodes.get(name) : "99";
    }

    private static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        }
        return gson;
    }

    public static void loadItems(Context context, String channelId, final Callback callback) {
        try {
            // Building PostData advances the stored page index, even if this request later fails.
            String jsonString = getGson().toJson(new PostData());
            // If this throws UnsupportedCharsetException, the catch below only logs it, and
            // callback is never called.
            StringEntity entity = new StringEntity(jsonString, "UTF-8");
            entity.setContentType("application/json");

            // The "novel-server-url" switch of the command line file points it at another server.
            HttpRequester.post(context, CommandLine.getInstance().getString("novel-server-url",
                    "https://api.manyuedu.org") + "/bang/partnerapi.php", entity, "application/json",
                    new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Any success status other than 200 is reported as failure with a null message
                    // and no list.
                    if (statusCode != 200) {
                        callback.onResult(false, null, "", null);
                        return;
                    }

                    ApiResponse apiResponse = Novel17kApi.parseResponse(response);
                    // Both conditions must hold: {"code":0,"data":{}} fails because data is not an
                    // array, and a reply without "code" parses as -1 and fails too.
                    if (apiResponse.code == 0 && apiResponse.data instanceof JSONArray) {
                        JSONArray json = (JSONArray) apiResponse.data;
                        List<Novel17kDataItem> news = new ArrayList<>(json.length());

                        for (int i = 0; i < json.length(); i++) {
                            Novel17kDataItem item;
                            try {
                                item = new Novel17kDataItem();
                                JSONObject itemJson = json.getJSONObject(i);
                                // optString returns "" for a missing key, so trim never sees null
                                // here.
                                item.itemId = itemJson.optString("id").trim();
                                item.title = itemJson.optString("title").trim();
                                item.summary = itemJson.optString("desc").trim();
                                JSONArray images = itemJson.optJSONArray("images");
                                // Items without a cover image are skipped.
                                if (images != null && images.length() > 0) {
                                    item.cover = images.getString(0).trim();
                                    item.author = itemJson.optString("source").trim();
                                    item.category = itemJson.optString("tags").trim();
                                    item.url = itemJson.optString("detailUrl").trim();
                                    news.add(item);
                                }
                            } catch (JSONException e) {
                                // A JSONException drops only this element, for example an entry
                                // that is not an object, and the loop goes on to the next one.
                                e.printStackTrace();
                            }
                        }
                        // Reported as success even when every element was skipped and the list is
                        // empty.
                        callback.onResult(true, apiResponse.message, "", news);
                
                    } else {
                        callback.onResult(false, apiResponse.message, "", null);
                    }


                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    callback.onResult(false, "", "", null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    callback.onResult(false, "", "", null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                        JSONArray errorResponse) {
                    // A 304 counts as success with a null list; every other failure status counts
                    // as failure.
                    if (statusCode == 304) {
                        callback.onResult(true, "", "", null);
                    } else {
                        callback.onResult(false, "", "", null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse,
                        Throwable throwable) {
                    if (statusCode == 304) {
                        callback.onResult(true, "", "", null);
                    } else {
                        callback.onResult(false, "", "", null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                        JSONObject errorResponse) {
                    if (statusCode == 304) {
                        callback.onResult(true, "", "", null);
                    } else {
                        callback.onResult(false, "", "", null);
                    }
                }

            });
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a null object or a missing "code" gives code -1, and a missing "msg"
     * gives "", so callers can read the fields directly.
     */
    private static ApiResponse parseResponse(JSONObject json) {
        ApiResponse result = new ApiResponse();
        if (json == null) {
            result.code = -1;
            result.message = "";
        } else {
            result.code = json.optInt("code", -1);
            result.message = json.optString("msg", "");
            result.data = json.opt("data");
        }

        return result;
    }

    /**
     * Built only through parseResponse; data keeps whatever type opt returned, which is why
     * loadItems checks it with instanceof.
     */
    static class ApiResponse {
        int code;
        String message;
        Object data;

        private ApiResponse() {}
    }

    static class PostData {
        /**
         * Static, so the count lasts across calls for the life of the process; it is only keyed by
         * "xiaoshuo", and nothing here resets it.
         */
        private static Map<String, Integer> pageMap = new HashMap<String, Integer>();
        @Expose
        @SerializedName("appsid")
        final String appId;
        @Expose
        @SerializedName("timestamp")
        final String timestamp;
        @Expose
        @SerializedName("pageSize")
        final int pageSize;
        @Expose
        @SerializedName("pageIndex")
        final int pageIndex;
        @Expose
        @SerializedName("catId")
        final String catId;
        @Expose
        @SerializedName("Device")
        final Device device;
        @Expose
        @SerializedName("network")
        final Network network;
        
        PostData() {
            appId = "YOUR_APP_ID";
            timestamp = currentTimestamp();
            pageSize = 10;
            Integer lastPageIndex = pageMap.get("xiaoshuo");
            // The first PostData finds no entry and asks for page 1; the next one reads 1, asks
            // for page 2 and stores 2.
            pageIndex = (lastPageIndex == null ? 0 : lastPageIndex) + 1;
            pageMap.put("xiaoshuo", pageIndex);
            catId = "xiaoshuo";
            // Device and Network read their values when they are built, so each request carries
            // the connection state at the moment it was made.
            device = new Device();
            network = new Network();
        }

        static class Device {
            @Expose
            @SerializedName("deviceType")
            final String deviceType = "1";
            @Expose
            @SerializedName("osType")
            final String osType = "1";
            @Expose
            @SerializedName("osVersion")
            final String osVersion = Build.VERSION.RELEASE;
            @Expose
            @SerializedName("vendor")
            final String vendor = DeviceInfoUtils.getManufacturer();
            @Expose
            @SerializedName("model")
            final String model = DeviceInfoUtils.getModel();
            @Expose
            @SerializedName("uid")
            final String uid = DeviceInfoUtils.getAndroidId(SystemUtil.getContext());
        }

        static class Network {
            @Expose
            @SerializedName("ipv4")
            final String ipAddress = DeviceInfoUtils.getLocalIpv4();
            @Expose
            @SerializedName("connectionType")
            final String connectionType = getConnectionType();
            @Expose
            @SerializedName("operatorType")
            final String operatorType = getOperatorType();
        }
    }
}
