/*
 * Holds one ad built from a material record and a tracking record, and sends its tracking URLs
 * when display, click, video, download and install events happen. Each track method picks one URL
 * list, fills in macros where it needs them, and passes the result to HttpUtils2.preloadUrls.
 * Click and touch lists take size and touch coordinates from a TouchPoints object read from the
 * tapped view's tag, plus the __TS__ timestamp. Impression lists get only the timestamp, and the
 * video play lists get __PLAY_MSEC__. The material type decides which content field
 * hasRequiredContent demands, and that check also controls getButtonText.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AdItem2 {
    protected final String placementId;
    private final String adType;
    private final String clickUrl;
    private final String imageUrl;

    private final String action;

    private String landingUrl;
    private boolean openInApp;
    private String impressionUrl;
    private String viewableUrl;
    private final String contentUrl;
    private final String secondaryUrl;
    private final String[] urls;
    private Size size;
    private String assetUrl;
    private int durationSeconds;
    private int delaySeconds;
    private String buttonText;
    private String description;
    private String label;
    private List<String> impressionUrls;

    private List<String> clickUrls;

    private List<String> viewableUrls;

    private List<String> closeUrls;

    private List<String> videoStartUrls;
    private List<String> videoEndUrls;

    private List<String> playStartUrls;
    private List<String> playUrls;
    private Map<Integer, List<String>> progressUrls;
    private List<String> elapsedUrls;

    private List<String> downloadFinishUrls;
    private List<String> installUrls;

    private List<String> errorUrls;

    private List<String> touchUrls;

    private long expireSeconds;

    /**
     * Copies the material fields into this class's own field names, for example impressionUrl
     * takes material.deepLink and buttonText takes material.videoLdpgHtml. The tracking lists are
     * kept by reference, and expire is in seconds (see getExpireMillis).
     */
    public AdItem2(String placementId, AdInfo.AdMaterial material,
                   AdInfo.AdTracking tracking, long expire) {
        this.placementId = placementId;
        this.adType = material.materialType;
        this.clickUrl = material.clickUrl;
        this.imageUrl = material.advertisement;
        this.action = material.interactionType;

        this.landingUrl = material.landingUrl;
        this.openInApp = material.clickUrlHasMacro;
        this.impressionUrl = material.deepLink;
        this.viewableUrl = material.fallbackDeepLink;
        this.contentUrl = material.media;
        this.secondaryUrl = material.icon;
        String[] src = material.images;
        // The image array is copied, so later changes to material.images do not reach this ad; a
        // null array stays null.
        if (src != null) {
            this.urls = Arrays.copyOf(material.images, material.images.length);
        } else {
            this.urls = null;
        }
        // Size is rebuilt as this class's own Size, or left null when the material has none.
        this.size = material.size != null ? new Size(material.size.width, material.size.height) : null;
        this.assetUrl = material.video;
        this.durationSeconds = material.videoDuration;
        this.delaySeconds = material.videoKeepDuration;
        this.buttonText = material.videoLdpgHtml;
        this.description = material.appPackageName;
        this.label = material.source;

        this.impressionUrls = tracking.impressionUrls;
        this.clickUrls = tracking.clickUrls;

        this.viewableUrls = tracking.downloadStartUrls;

        this.closeUrls = tracking.downloadEndUrls;

        this.videoStartUrls = tracking.installStartUrls;
        this.videoEndUrls = tracking.installEndUrls;

        this.playStartUrls = tracking.videoAdStartUrls;
        this.playUrls = tracking.videoAdEndUrls;
        this.progressUrls = tracking.videoAdPlayUrls;
        this.elapsedUrls = tracking.videoAdCloseUrls;

        this.downloadFinishUrls = tracking.videoLdpClickUrls;
        this.installUrls = tracking.videoLdpCloseUrls;

        this.errorUrls = tracking.activeEndUrls;
        this.touchUrls = tracking.adDeeplinkUrls;

        this.expireSeconds = expire;
    }

    /**
     * Impression URLs get only the __TS__ timestamp; a null or empty list is passed on as it is.
     */
    public void trackImpression(Context context) {
        HttpUtils2.preloadUrls(context, resolveUrls(this.impressionUrls));
    }

    /**
     * Click URLs get touch and size macros only when the view has a tag; without one the list is
     * sent unresolved, with no timestamp either.
     */
    public void trackClick(View view) {
        HttpUtils2.preloadUrls(view.getContext(), resolveUrls(this.clickUrls, view));
    }

    /**
     * Sent without any macro substitution, as are the close, video start and end, download finish
     * and install lists.
     */
    public void trackViewable(Context context) {
        HttpUtils2.preloadUrls(context, this.viewableUrls);
    }

    public void trackTouch(View view) {
        HttpUtils2.preloadUrls(view.getContext(), resolveUrls(this.touchUrls, view));
    }

    public void trackClose(Context context) {
        HttpUtils2.preloadUrls(context, this.closeUrls);
    }

    public void trackVideoStart(Context context) {
        HttpUtils2.preloadUrls(context, videoStartUrls);
    }

    public void trackVideoEnd(Context context) {
        HttpUtils2.preloadUrls(context, videoEndUrls);
    }

    /**
     * At the start of playback, __PLAY_MSEC__ becomes 0.
     */
    public void trackPlayStart(Context context) {
        HttpUtils2.preloadUrls(context, resolveUrls(this.playStartUrls, 0L));
    }

    /**
     * Reports the full length: a durationSeconds of 15 gives __PLAY_MSEC__ = 15000.
     */
    public void trackPlayUpdate(Context context) {
        HttpUtils2.preloadUrls(context, resolveUrls(this.playUrls, getDurationSeconds() * 1000));
    }

    /**
     * Only seconds present as keys in progressUrls send anything; for progressSec 5, the list
     * under key 5 is sent with __PLAY_MSEC__ = 5000.
     */
    public void trackProgress(Context context, int progressSec) {
        List<String> trackUrls = progressUrls.get(progressSec);
        if (trackUrls != null) {
            HttpUtils2.preloadUrls(context, resolveUrls(trackUrls, progressSec * 1000));
        }
    }

    /**
     * Elapsed seconds become milliseconds, so 12 gives __PLAY_MSEC__ = 12000.
     */
    public void trackElapsed(Context context, int elapsedSec) {
        HttpUtils2.preloadUrls(context, resolveUrls(this.elapsedUrls, elapsedSec * 1000));
    }

    public void trackDownloadFinish(Context context) {
        HttpUtils2.preloadUrls(context, this.downloadFinishUrls);
    }

    public void trackInstall(Context context) {
        HttpUtils2.preloadUrls(context, this.installUrls);
    }

    /**
     * Exact, case-sensitive match, unlike the ad-type checks below, which ignore case.
     */
    public boolean isDownload() {
        return TextUtils.equals(action, "DOWNLOAD");
    }

    public boolean isBanner() {
        return "BANNER".equalsIgnoreCase(adType);
    }

    public boolean isNewsFeed() {
        return "NEWS_FEED".equalsIgnoreCase(adType);
    }

    public boolean isImageFeed() {
        return "IMAGE_FEED".equalsIgnoreCase(adType);
    }

    public boolean isGalleryFeed() {
        return "GALLERY_FEED".equalsIgnoreCase(adType);
    }

    public boolean isGroupFeed() {
        return "GROUP_FEED".equalsIgnoreCase(adType);
    }

    public boolean isInterstitial() {
        return "INTERSTITIAL".equalsIgnoreCase(adType);
    }

    public boolean isSplash() {
        return "SPLASH".equalsIgnoreCase(adType);
    }

    public boolean isVideo() {
        return "VIDEO".equalsIgnoreCase(adType);
    }

    /**
     * Each ad type needs its own content field to be non-empty. Image feeds need either
     * secondaryUrl or contentUrl, gallery feeds a non-empty urls array, video needs assetUrl, and
     * the other listed types need contentUrl. An unrecognised type always returns false.
     */
    public boolean hasRequiredContent() {
        if (isBanner()) {
            return !TextUtils.isEmpty(contentUrl);
        } else if (isImageFeed()) {
            return !(TextUtils.isEmpty(secondaryUrl) && TextUtils.isEmpty(contentUrl));
        } else if (isGalleryFeed()) {
            return !(urls == null || urls.length <= 0);
        } else if (isNewsFeed()) {
            return !TextUtils.isEmpty(contentUrl);
        } else if (isGroupFeed()) {
            return !TextUtils.isEmpty(contentUrl);
        } else if (isSplash()) {
            return !TextUtils.isEmpty(contentUrl);
        } else if (isVideo()) {
            return !TextUtils.isEmpty(assetUrl);
        } else if (isInterstitial()) {
            return !TextUtils.isEmpty(contentUrl);
        } else {
            return false;
        }
    }

    /**
     * The product is computed as a long, so 600 seconds gives 600000 ms with no int overflow.
     */
    public long getExpireMillis() {
        return expireSeconds * 1000;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    /**
     * Returns the landing URL with touch, size and timestamp macros filled from the view; a null
     * or empty landing URL comes back unchanged.
     */
    public String resolveClickUrl(View view) {
        String url = getLandingUrl();
        if (!TextUtils.isEmpty(url)) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            url = resolveUrl(url, view, rect);
        }
        return url;
    }

    /**
     * Resolves only __TS__, using the clock at the time of this call.
     */
    public String getImpressionUrl() {
        return resolveUrl(impressionUrl);
    }

    public String getViewableUrl() {
        return resolveUrl(viewableUrl);
    }

    /**
     * Returns the input list itself when it is null, empty, or the view has no tag. Otherwise it
     * builds a new list in the same order, measuring the view's on-screen rectangle once and
     * sharing it across every URL.
     */
    private List<String> resolveUrls(List<String> clickUrls, View view) {
        if (clickUrls == null || clickUrls.isEmpty() || view.getTag() == null) {
            return clickUrls;
        } else {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            List<String> resolvedUrls = new ArrayList<>(clickUrls.size());
            for (String url : clickUrls) {
                String resolvedUrl = resolveUrl(url, view, rect);
                resolvedUrls.add(resolvedUrl);
            }
            return resolvedUrls;
        }
    }

    // Fills size and touch-position macros from the touch points stored in the view's tag
    private String resolveUrl(String url, View view, Rect rect) {
        // Any non-null tag is cast, so whenever the view has a tag it must be a TouchPoints.
        TouchPoints points = (TouchPoints) view.getTag();
        if (points != null) {
            String width = String.valueOf(view.getWidth());
            String height = String.valueOf(view.getHeight());
            // Relative coordinates are truncated to int: a downX of 20.7 becomes 20.
            String relativeDownX = String.valueOf((int) points.downX);
            String relativeDownY = String.valueOf((int) points.downY);
            String relativeUpX = String.valueOf((int) points.upX);
            String relativeUpY = String.valueOf((int) points.upY);
            url = url.replace("__REQ_WIDTH__", width)
                    .replace("__REQ_HEIGHT__", height)
                    .replace("__WIDTH__", width)
                    .replace("__HEIGHT__", height)
                    .replace("__DOWN_X__", relativeDownX)
                    .replace("__DOWN_Y__", relativeDownY)
                    .replace("__UP_X__", relativeUpX)
                    .replace("__UP_Y__", relativeUpY);

            // Absolute coordinates add the visible rectangle's origin: rect.left 100 plus downX
            // 20.7 gives 120.
            String absoluteDownX = String.valueOf((int) (rect.left + points.downX));
            String absoluteDownY = String.valueOf((int) (rect.top + points.downY));
            String absoluteUpX = String.valueOf((int) (rect.left + points.upX));
            String absoluteUpY = String.valueOf((int) (rect.top + points.upY));
            url = url.replace("__ABS_DOWN_X__", absoluteDownX)
                    .replace("__ABS_DOWN_Y__", absoluteDownY)
                    .replace("__ABS_UP_X__", absoluteUpX)
                    .replace("__ABS_UP_Y__", absoluteUpY);
        }
        // The __TS__ timestamp is filled in last, and also when the view has no tag.
        return resolveUrl(url);
    }

    /**
     * Returns a fresh list with __TS__ filled in, or the input itself when it is null or empty.
     */
    private List<String> resolveUrls(List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            List<String> resolvedUrls = new ArrayList<>(urls.size());
            for (String url : urls) {
                String resolvedUrl = resolveUrl(url);
                resolvedUrls.add(resolvedUrl);
            }
            return resolvedUrls;
        } else {
            return urls;
        }
    }

    private String resolveUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Each call reads the clock again, so URLs in one list can carry different timestamps if
        // the millisecond changes between them.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String resolved = url.replace("__TS__", timestamp);
        return resolved;
    }

    public Size getSize() {
        return size;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    /**
     * Network URLs (http or https) are replaced by what VideoCacheHelper.getProxyUrl returns;
     * other values, including local paths and null, are returned unchanged.
     */
    public String getAssetUrl(Context context) {
        if (URLUtil.isNetworkUrl(assetUrl)) {
            String proxy = VideoCacheHelper.getProxyUrl(context, assetUrl, null);
            return proxy;
        } else {
            return assetUrl;
        }
    }

    /**
     * The value is boxed to Integer; trackPlayUpdate unboxes it before multiplying by 1000.
     */
    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public Integer getDelaySeconds() {
        return delaySeconds;
    }

    /**
     * Returns null whenever hasRequiredContent is false, whatever buttonText holds.
     */
    public String getButtonText() {
        if (!hasRequiredContent()) {
            return null;
        }
        return buttonText;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the internal copy itself, so changes made by the caller show up in this ad.
     */
    public String[] getUrls() {
        return urls;
    }

    public String getLabel() {
        return label;
    }

    public static final class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Touch coordinates as MotionEvent reports them, relative to the view. They stay 0 until
     * recorded, so the macros for a side that was never recorded resolve to 0.
     */
    public static final class TouchPoints {
        public float downX = 0;
        public float downY = 0;
        public float upX = 0;
        public float upY = 0;

        public void recordDown(MotionEvent event) {
            downX = event.getX();
            downY = event.getY();
        }

        public void recordUp(MotionEvent event) {
            upX = event.getX();
            upY = event.getY();
        }
    }

    /**
     * Replaces only __PLAY_MSEC__. Unlike the other resolvers it does not fill __TS__, and it
     * needs a non-null list.
     */
    private List<String> resolveUrls(List<String> progressUrls, long playMillis) {
        List<String> resolvedUrls = new ArrayList<>(progressUrls.size());
        for (String url : progressUrls) {
            String resolvedUrl = url.replace("__PLAY_MSEC__", Long.toString(playMillis));
            resolvedUrls.add(resolvedUrl);
        }
        return resolvedUrls;
    }
}
