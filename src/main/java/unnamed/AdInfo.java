/*
 * Holds one ad entry from the server response: its slot id, creative materials, tracking URL
 * groups, an optional HTML snippet, and the expiration time shared by the whole response. parse
 * fills these fields from one ad's JSON. Materials become AdMaterial objects. The flat array of
 * tracking events is regrouped by parseTrackings into AdTracking objects, each one opened by an
 * impression event. AdClient later pairs the i-th material with the i-th tracking group, so the
 * order of both lists matters.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdInfo {
    String adslotId;
    /**
     * Stays null when the ad has no meta_group array or that array is empty.
     */
    List<AdMaterial> metaGroups;
    List<AdTracking> trackingList;
    /**
     * Set only when there are no materials; otherwise it stays null.
     */
    String htmlSnippet;
    /**
     * Copied from the response's top level, so every ad from one response carries the same value.
     */
    long expirationTime;

    AdInfo(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * Tracking groups are parsed first, in both branches. The method returns true as soon as
     * meta_group has at least one entry. Otherwise it falls back to html_snippet and returns true
     * only if that is non-empty; a missing key gives an empty string, so it returns false.
     * Malformed JSON throws to the caller.
     */
    boolean parse(String json) throws Exception {
        JSONObject jobj = new JSONObject(json);
        adslotId = jobj.optString("adslot_id");
        trackingList = parseTrackings(jobj.optJSONArray("ad_tracking"));

        JSONArray materialArray = jobj.optJSONArray("meta_group");
        if (materialArray != null && materialArray.length()>0) {
            metaGroups = new ArrayList<>(materialArray.length());
            for (int i = 0; i < materialArray.length(); ++i) {
                // getJSONObject throws for an entry that is not an object, which aborts the whole
                // parse and propagates out.
                JSONObject m = materialArray.getJSONObject(i);
                if (m != null) {
                    AdMaterial am = new AdMaterial(m);
                    metaGroups.add(am);
                }
            }
            return true;
        } else {
            htmlSnippet = jobj.optString("html_snippet");
            return !TextUtils.isEmpty(htmlSnippet);
        }
    }

    /**
     * One raw entry of the ad_tracking array, read by parse. It is kept only long enough for
     * parseTrackings to route its URLs.
     */
    static class TrackingEvent {
        String eventName;
        JSONArray trackingUrls;
        int point;

        private TrackingEvent() {}

        void parse(JSONObject jo) {
            eventName = jo.optString("tracking_event");
            trackingUrls = jo.optJSONArray("tracking_url");
            // A missing point becomes -1, and that value is then used as the map key for play
            // events.
            point = jo.optInt("point", -1);
        }

        /**
         * Each check compares the name exactly and is case-sensitive. A missing tracking_event
         * gives an empty name, which matches none of them.
         */
        boolean isAdImpression() {
            return TextUtils.equals(eventName, "AD_IMPRESSION");
        }

        boolean isAdClick() {
            return TextUtils.equals(eventName, "AD_CLICK");
        }

        boolean isDownloadStart() {
            return TextUtils.equals(eventName, "DOWN_LOAD_START");
        }

        boolean isDownloadEnd() {
            return TextUtils.equals(eventName, "DOWN_LOAD_END");
        }

        boolean isInstallStart() {
            return TextUtils.equals(eventName, "INSTALL_START");
        }

        boolean isInstallEnd() {
            return TextUtils.equals(eventName, "INSTALL_END");
        }

        boolean isVideoAdStart() {
            return TextUtils.equals(eventName, "VIDEO_AD_START");
        }

        boolean isVideoAdEnd() {
            return TextUtils.equals(eventName, "VIDEO_AD_END");
        }

        boolean isVideoAdPlay() {
            return TextUtils.equals(eventName, "VIDEO_AD_PLAY");
        }

        boolean isVideoAdClose() {
            return TextUtils.equals(eventName, "VIDEO_AD_CLOSE");
        }

        boolean isVideoLdpClick() {
            return TextUtils.equals(eventName, "VIDEO_LDP_CLICK");
        }

        boolean isVideoLdpClose() {
            return TextUtils.equals(eventName, "VIDEO_LDP_CLOSE");
        }

        boolean isActiveEnd() {
            return TextUtils.equals(eventName, "ACTIVE_END");
        }

        boolean isAdDeeplink() {
            return TextUtils.equals(eventName, "AD_DEEPLINK");
        }
    }

    /**
     * An AD_IMPRESSION opens a new group, and the events after it go into that group until the
     * next impression. For [IMP a, CLICK b, IMP c, CLICK d] the result is {imp a, click b} and
     * {imp c, click d}. For [CLICK x, IMP y], x is logged and dropped, and one group results.
     * Inside a group, unrecognised names and non-object entries are skipped silently. A null array
     * yields an empty list.
     */
    private static List<AdTracking> parseTrackings(JSONArray trackingEvents) {
        List<AdTracking> result = new ArrayList<>();
        AdTracking current = null;
        for (int i = 0; trackingEvents != null && i < trackingEvents.length(); ++i) {
            JSONObject jo = trackingEvents.optJSONObject(i);
            if (jo == null) {
                continue;
            }

            TrackingEvent te = new TrackingEvent();
            te.parse(jo);
            if (te.isAdImpression()) {
                // The group being built is closed before a new one replaces it.
                if (current != null) {
                    result.add(current);
                }
                current = new AdTracking();
                current.impressionUrls.addAll(parseUrlList(te.trackingUrls));
            } else if (current != null) {
                if (te.isAdClick()) {
                    current.clickUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isDownloadStart()) {
                    current.downloadStartUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isDownloadEnd()) {
                    current.downloadEndUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isInstallStart()) {
                    current.installStartUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isInstallEnd()) {
                    current.installEndUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isVideoAdStart()) {
                    current.videoAdStartUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isVideoAdEnd()) {
                    current.videoAdEndUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isVideoAdPlay()) {
                    // Play events are grouped by their point. Two events with the same point merge
                    // their URLs into one list, and events without a point share key -1.
                    List<String> playUrls = current.videoAdPlayUrls.get(te.point);
                    if (playUrls == null) {
                        playUrls = new ArrayList<>();
                        current.videoAdPlayUrls.put(te.point, playUrls);
                    }
                    playUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isVideoAdClose()) {
                    current.videoAdCloseUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isVideoLdpClick()) {
                    current.videoLdpClickUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isVideoLdpClose()) {
                    current.videoLdpCloseUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isActiveEnd()) {
                    current.activeEndUrls.addAll(parseUrlList(te.trackingUrls));
                } else if (te.isAdDeeplink()) {
                    current.adDeeplinkUrls.addAll(parseUrlList(te.trackingUrls));
                }
            } else {
                Logger.warn("AdInfo", "Error! AD_CLICK do not start with AD_IMPRESSION");
            }
        }
        // Adds the last open group, which the loop never closes; without this step the final group
        // would be lost.
        if (current != null) {
            result.add(current);
        }
        return result;
    }

    /**
     * Skips empty strings and returns an empty list for a null array, so callers can addAll
     * without checks.
     */
    private static List<String> parseUrlList(JSONArray urls) {
        List<String> result = new ArrayList<>();
        for (int i = 0; urls != null && i < urls.length(); ++i) {
            String s = urls.optString(i);
            if (!TextUtils.isEmpty(s)) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Every list and the map are created empty and never replaced. Only their contents change,
     * during parseTrackings.
     */
    public static class AdTracking {
        public final List<String> impressionUrls = new ArrayList<>();
        public final List<String> clickUrls = new ArrayList<>();
        public final List<String> downloadStartUrls = new ArrayList<>();
        public final List<String> downloadEndUrls = new ArrayList<>();

        public final List<String> installStartUrls = new ArrayList<>();
        public final List<String> installEndUrls = new ArrayList<>();

        public final List<String> videoAdStartUrls = new ArrayList<>();
        public final List<String> videoAdEndUrls = new ArrayList<>();
        /**
         * A TreeMap keeps its keys in ascending order, so iterating visits play checkpoints by
         * increasing point, with -1 first when it is present.
         */
        public final Map<Integer, List<String>> videoAdPlayUrls = new TreeMap<>();
        public final List<String> videoAdCloseUrls = new ArrayList<>();

        public final List<String> videoLdpClickUrls = new ArrayList<>();
        public final List<String> videoLdpCloseUrls = new ArrayList<>();

        public final List<String> activeEndUrls = new ArrayList<>();
        public final List<String> adDeeplinkUrls = new ArrayList<>();

        AdTracking() {}
    }

    /**
     * A missing or non-numeric width or height becomes 0.
     */
    public static class AdSize {
        public final int width;
        public final int height;

        AdSize(JSONObject jobj) {
            width = jobj.optInt("width", 0);
            height = jobj.optInt("height", 0);
        }
    }

    /**
     * Built from one meta_group entry. Missing string keys become empty strings and missing
     * numbers become 0. images stays null when the array is absent or empty, and size stays null
     * when there is no size object.
     */
    public static class AdMaterial {
        public final String materialType;
        public final String title;
        public final String advertisement;
        public final String clickUrl;
        public final String landingUrl;
        public final boolean clickUrlHasMacro;
        public final String deepLink;
        public final String fallbackDeepLink;

        public final String media;
        public final String icon;
        public String[] images;
        public final String video;
        public final int videoDuration;
        public final int videoKeepDuration;
        public final String videoLdpgHtml;

        public final String appPackageName;
        public final String interactionType;
        public AdSize size;
        public final String source;

        AdMaterial(JSONObject jobj) {
            materialType = jobj.optString("material_type");
            title = jobj.optString("title");
            advertisement = jobj.optString("advertisement");
            clickUrl = jobj.optString("clk_url");
            landingUrl = jobj.optString("landing_url");
            clickUrlHasMacro = jobj.optBoolean("clk_url_have_macro", false);
            deepLink = jobj.optString("deep_link");
            fallbackDeepLink = jobj.optString("fallback_deep_link");
            media = jobj.optString("media");
            icon = jobj.optString("icon");
            JSONArray imageArr = jobj.optJSONArray("images");
            if (imageArr != null && imageArr.length() > 0) {
                images = new String[imageArr.length()];
                for (int i = 0; i < imageArr.length(); i++) {
                    // A missing or null entry becomes an empty string, so the array length always
                    // matches the JSON array.
                    images[i] = imageArr.optString(i);
                }
            }

            video = jobj.optString("video");
            videoDuration = jobj.optInt("video_duration");
            videoKeepDuration = jobj.optInt("video_keepdur");
            videoLdpgHtml = jobj.optString("video_ldpg_html");

            appPackageName = jobj.optString("app_package_name");
            interactionType = jobj.optString("interaction_type");

            JSONObject sizeObj = jobj.optJSONObject("size");
            if (sizeObj != null) {
                size = new AdSize(sizeObj);
            }

            source = jobj.optString("source");
        }
    }
}
