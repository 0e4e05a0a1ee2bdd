/*
 * Requests ads for one placement from the ad server and hands them to a listener as a flat list of
 * AdItem2 objects. setLoadListener starts the work: requestFromServer builds a JSON body from the
 * builder's request id, device data and slot, then posts it through HttpUtils2. The reply is
 * parsed by AdResponseParser, and toAdItems expands each AdInfo into one item per material.
 * currentRequest is the shared guard: while it is set no new request starts, the result callback
 * clears it, and load() cancels and clears it.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告请求相关任务
 */

public class AdClient implements AdLoader{
    private static String logTag = "ClientImp";
    private final String requestId;
    private final AdLoaderBuilder.AdSlot2 adSlot;
    /**
     * The post in flight. While it is non-null, requestFromServer returns at once, so each
     * instance runs at most one request at a time.
     */
    private HttpUtils2.HttpPostTask currentRequest;
    private final Context context;

    /**
     * The slot, request id and context are kept because buildRequestBody reads all three when the
     * request is sent.
     */
    public AdClient(AdLoaderBuilder builder) {
        adSlot = builder.getSlot();
        requestId = builder.getRequestIdKey();
        context = builder.getAppContext();
    }

    @Override
    public void setLoadListener(final AdLoadListener listener) {

        // Registering the listener is what sends the request. The timeout of 0 is passed unchanged
        // to HttpUtils2.
        this.requestFromServer(new AdFetchCallback() {

            @Override
            public void onLoaded(List<AdInfo> source) {
                // Flattens the ads. An AdInfo with three materials adds three items, and one with
                // null or empty metaGroups, such as an HTML-only ad, adds none. The listener can
                // therefore get an empty list here even though requestFromServer passed on a
                // non-empty one.
                List<AdItem2> result = new ArrayList<>();
                for (AdInfo ai : source) {
                    result.addAll(toAdItems(ai));
                }
                // With a null listener the parsed items are built and then dropped.
                if (listener != null) {
                    listener.onLoaded(result);
                }
            }

            @Override
            public void onError(Throwable error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }, 0);
    }


    private void requestFromServer(final AdFetchCallback handler, int timeoutInMills) {
        // A second call made while a request is pending returns without ever invoking its handler,
        // so that caller gets neither onLoaded nor onError.
        if (currentRequest != null) {
            return;
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("ads.example")
                .appendEncodedPath("b/ads");
        // The body is built now, before posting, so it holds the device state as of this call.
        currentRequest = HttpUtils2.postRequest(context, builder.build().toString(), buildRequestBody(), new HttpUtils2.StringCallback() {
            @Override
            public void onResult(String result) {
                // Cleared before parsing, so a new request can start even if parsing fails below.
                currentRequest = null;
                Logger.debug(logTag, "response:" + result);
                List<AdInfo> adList = null;
                try {
                    adList = AdResponseParser.parseAds(result);
                    // A reply with an error code, no ads, or only ads that AdInfo.parse rejects
                    // arrives here as an empty list and is reported as an error.
                    if (adList.isEmpty()) {
                        handler.onError(new Throwable("no ad fetched!"));
                        return;
                    }
                    handler.onLoaded(adList);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (adList == null || adList.isEmpty()) {
                        handler.onError(new Throwable("no ad fetched!"));
                    }
                }
            }
        }, timeoutInMills);
    }

    /**
     * Produces request_id, a fixed api_version of 2.0.0, a device object and a one-element adslots
     * array. If a JSONException occurs, whatever was put so far is still serialized and sent.
     */
    private String buildRequestBody() {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("request_id", requestId);

            JSONObject version = new JSONObject();
            version.put("major", 2);
            version.put("minor", 0);
            version.put("micro", 0);
            requestObj.put("api_version", version);

            JSONObject deviceObj = new JSONObject();
            deviceObj.put("os", "ANDROID");
            JSONObject osVer = new JSONObject();
            osVer.put("major", DeviceInfo.getOsVersion().major);
            osVer.put("minor", DeviceInfo.getOsVersion().minor);
            osVer.put("micro", DeviceInfo.getOsVersion().micro);
            deviceObj.put("os_version", osVer);
            DeviceInfo.ScreenSize screenSize = DeviceInfo.getScreenSize(context);
            JSONObject sizeObj = new JSONObject();
            sizeObj.put("width", screenSize.width);
            sizeObj.put("height", screenSize.height);
            deviceObj.put("screen_size", sizeObj);
            // Each helper used here falls back to a fixed value or an empty string on failure,
            // except getImsi, which passes through whatever the telephony service returns.
            deviceObj.put("connection_type", DeviceInfo.getConnectionType(context));
            deviceObj.put("imei", DeviceInfo.getImei3(context));
            deviceObj.put("android_id", DeviceInfo.getAndroidId(context));
            deviceObj.put("vendor", Build.MANUFACTURER);
            deviceObj.put("model", Build.MODEL);
            deviceObj.put("operator_id", getOperatorId());
            deviceObj.put("app_package_name", DeviceInfo.getPackageName(context));
            deviceObj.put("ip", DeviceInfo.getIpAddress2(context));
            deviceObj.put("mac", DeviceInfo.getMacAddress4(context));
            deviceObj.put("imsi", DeviceInfo.getImsi(context));
            // The user agent is looked up twice: once for the check and once for the value. The ua
            // key is left out when the value is empty.
            if (!TextUtils.isEmpty(UserAgentHelper.getUserAgent(context))) {
                deviceObj.put("ua", UserAgentHelper.getUserAgent(context));
            }
            requestObj.put("device", deviceObj);

            JSONArray adSlots = new JSONArray();

            // Only one slot is ever requested, carrying the placement id and the maximum ad count
            // from the builder.
            JSONObject adslot = new JSONObject();
            adslot.put("id", adSlot.placementId);
            adslot.put("count", adSlot.maxCount);
            adSlots.put(adslot);
            requestObj.put("adslots", adSlots);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestObj.toString();
    }

    /**
     * Pairs material i with tracking group i. With 3 materials and 2 tracking groups, the third
     * item gets a null tracking. Every item shares the ad's slot id and expiration time.
     * trackingList is never null after AdInfo.parse, so the size check is enough.
     */
    private List<AdItem2> toAdItems(AdInfo adInfo) {
        List<AdItem2> result = new ArrayList<>();
        if (adInfo.metaGroups == null || adInfo.metaGroups.isEmpty()) {
            return result;
        }
        for (int i = 0; i < adInfo.metaGroups.size(); i++) {
            AdInfo.AdMaterial material = adInfo.metaGroups.get(i);
            AdInfo.AdTracking tracking = null;
            if (adInfo.trackingList.size() > i) {
                tracking = adInfo.trackingList.get(i);
            }
            AdItem2 item = new AdItem2(adInfo.adslotId, material, tracking, adInfo.expirationTime);
            result.add(item);
        }
        return result;
    }

    @Override
    public void load() {
        if (currentRequest != null && !currentRequest.isCancelled()) {
            currentRequest.cancel(true);
            currentRequest = null;
        }
    }

    /**
     * Uses the network operator string from DeviceInfo, or the fixed code 40003 when it is empty.
     * An empty operator is cached by DeviceInfo, so the fixed code keeps being sent until
     * onNetworkChanged.
     */
    private String getOperatorId() {
        String operatorName = DeviceInfo.getOperatorName(context);
        return TextUtils.isEmpty(operatorName) ? "40003" : operatorName;
    }

    /**
     * Internal hand-off between requestFromServer and setLoadListener. onLoaded is only called
     * with a non-empty list.
     */
    interface AdFetchCallback {
        void onLoaded(List<AdInfo> ads);

        void onError(Throwable e);

    }
}
