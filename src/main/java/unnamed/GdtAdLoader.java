/*
 * Requests express feed ads for one placement through NativeExpressAD and wraps each returned view
 * in a GdtAdItem for NativeAdLoader.setAds. The loader is itself the SDK listener, so load
 * results, exposures and clicks all arrive on its callbacks and are logged under the
 * GUANG_DIAN_TONG source with AdLocation.NONE. A no-ad result or an empty list calls
 * notifyRefreshed instead. GdtAdItem carries only the SDK view; its other members return null or
 * -1, or do nothing.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.ArrayUtils;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.List;

import unnamed.AdStatsEvent.AdEventType;
import unnamed.AdStatsEvent.AdLocation;
import unnamed.AdStatsEvent.AdSource;

public class GdtAdLoader extends NativeAdLoader implements NativeExpressAD.NativeExpressADListener {

    private String appId;
    private String placementId;

    public GdtAdLoader(String appId, String placementId) {
        this.appId = appId;
        this.placementId = placementId;
    }

    @Override
    public void loadAds(Activity activity, int count) {
        // Full width with automatic height; the activity goes to the SDK, and REQUEST_AD is logged
        // with size -1 once loadAD has been called.
        NativeExpressAD nap = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), placementId, this);
        nap.loadAD(count);
        reportEvent(AdEventType.REQUEST_AD, AdLocation.NONE, -1);
    }

    @Override
    public int getAdCount() {
        // Fixed at 5 for this loader; loadAds itself does not read it.
        return 5;
    }

    @Override
    public void onNoAD(AdError adError) {
        notifyRefreshed();
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        // An empty list ends the request like onNoAD does, through notifyRefreshed, and skips
        // setAds.
        if (list.isEmpty()) {
            notifyRefreshed();
            return;
        }
        // Listeners are attached to the SDK views before wrapping, and each wrapped item keeps the
        // same view object, so the listener stays in effect after wrapping.
        for (int i = 0; i < list.size(); i++) {
            NativeExpressADView adView = list.get(i);
            // video ads get the media listener
            if (adView.getBoundData().getAdPatternType() == 2) {
                adView.setMediaListener(videoListener);
            }
        }
        List<NativeAd> ads = ArrayUtils.map(list, new ArrayUtils.Convertor<NativeExpressADView, NativeAd>() {
            @Override
            public NativeAd convert(NativeExpressADView ad) {
                return new GdtAdItem(ad);
            }
        });
        setAds(ads);
    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {}

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {}

    /**
     * Exposure and click arrive from the SDK view rather than from GdtAdItem, whose bind methods
     * are empty, so they are logged with an empty category and no location.
     */
    @Override
    public void onADExposure(NativeExpressADView adView) {
        reportEvent(AdEventType.DISPLAY_AD, AdLocation.NONE, -1);
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
        reportEvent(AdEventType.CLICKED_AD, AdLocation.NONE, -1);
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {}

    @Override
    public void onADCloseOverlay(NativeExpressADView adView) {

    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView adView) {

    }

    @Override
    protected void setAds(List<NativeAd> ads) {
        // The logged size is the whole batch, one per view the SDK returned in this call.
        reportEvent(AdEventType.REQUEST_SUCCESS_AD, AdLocation.NONE, ads.size());
        super.setAds(ads);
    }
    private static void reportEvent(AdEventType eventType, AdLocation location, int size) {
        DrarinoStatsReporter.logEvent(new AdStatsEvent(eventType, AdSource.GUANG_DIAN_TONG, "", location, size));
    }

    /**
     * Created as a field initializer, so it exists from construction and is already set when
     * onADLoaded attaches it; every callback is a no-op.
     */
    private NativeExpressMediaListener videoListener = new NativeExpressMediaListener() {
        @Override
        public void onVideoInit(NativeExpressADView adView) {}

        @Override
        public void onVideoLoading(NativeExpressADView adView) {}

        @Override
        public void onVideoReady(NativeExpressADView adView, long l) {}

        @Override
        public void onVideoStart(NativeExpressADView adView) {}

        @Override
        public void onVideoPause(NativeExpressADView adView) {}

        @Override
        public void onVideoComplete(NativeExpressADView adView) {}

        @Override
        public void onVideoError(NativeExpressADView adView, AdError adError) {}

        @Override
        public void onVideoPageOpen(NativeExpressADView adView) {

        }

        @Override
        public void onVideoPageClose(NativeExpressADView adView) {

        }

        @Override
        public void onVideoCached(NativeExpressADView adView) {

        }
    };




    /**
     * The base constructor gets null for all four values; the item's content is the view returned
     * by getAdView.
     */
    public static class GdtAdItem extends NativeAd {

        private NativeExpressADView adView;

        GdtAdItem(NativeExpressADView adView) {
            super(null, null, null, null);
            this.adView = adView;
        }

        @Override
        public void onAdClicked2() {
        }

        @Override
        public void onAdExposed() {
        }

        @Override
        public View getAdView() {
            return adView;
        }

        @Override
        public AdPlatform getPlatform() {
            return AdPlatform.GDT;
        }

        @Override
        public void release() {

        }

        /**
         * Binding does nothing here; clicks and exposures are reported through the loader's SDK
         * callbacks instead.
         */
        @Override
        public void bindView(View view, AdClickListener listener, String category, AdLocation location) {

        }

        @Override
        public void bindDownloadView(View view, String category, AdLocation location) {

        }

        @Override
        public long getExpireTime() {
            return -1;
        }

        @Override
        public String getAdId() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getClickUrl() {
            return null;
        }

        @Override
        public String getVideoUrl() {
            return null;
        }

        @Override
        public Object getKey() {
            return null;
        }
    }
}
