/*
 * Requests native express ads from TTAdSdk for one code id, sized to the screen width, then
 * renders each ad and wraps every ad that renders into a TouTiaoAdItem for NativeAdLoader.setAds.
 * Interaction callbacks log clicks and shows under the TOUTIAO_ADSDK source, and choosing a
 * dislike reason hides that ad's view. An empty code id, an SDK error, an empty result or a render
 * failure calls notifyRefreshed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.ArrayUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.Collections;
import java.util.List;

import unnamed.AdStatsEvent.AdEventType;
import unnamed.AdStatsEvent.AdLocation;
import unnamed.AdStatsEvent.AdSource;

public class TouTiaoAdLoader extends NativeAdLoader {

    private String appId;
    private String codeId;

    public TouTiaoAdLoader(String appId, String codeId) {
        this.appId = appId;
        this.codeId = codeId;
    }

    @Override
    public void loadAds(final Activity activity, int count) {
        loadAd(activity, count);
    }

    @Override
    public int getAdCount() {
        return 7;
    }

    private void loadAd(final Activity activity, int count) {
        // 信息流广告
        if (TextUtils.isEmpty(codeId)) {
            notifyRefreshed();
            return;
        }
        // Falls back to 720 pixels when no WindowManager is available; otherwise the default
        // display's pixel width is used, such as 1080 on a screen 1080 pixels wide.
        float width = 720;
        WindowManager wm = (WindowManager) SystemUtil.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            width = dm.widthPixels;
        }

        // The accepted size passes the measured width with a height of 0; deep links are allowed
        // and count is passed through unchanged.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId) //广告位id
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(width, 0)
                .setAdCount(count)
                .build();

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(SystemUtil.getContext());
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                notifyRefreshed();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list reports a refresh and nothing is rendered.
                if (ads == null || ads.isEmpty()) {
                    notifyRefreshed();
                    return;
                }

                renderAds(activity, ads);
            }
        });
        // REQUEST_AD is logged once per request after loadNativeExpressAd is called, however many
        // ads later render.
        reportEvent(AdEventType.REQUEST_AD, AdLocation.NONE, -1);
    }

    /**
     * Each ad gets its interaction listener and dislike callback before render is called on it.
     */
    private void renderAds(Activity activity, final List<TTNativeExpressAd> ads) {
        for (final TTNativeExpressAd ad : ads) {
            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int i) {
                    reportEvent(AdEventType.CLICKED_AD, AdLocation.NONE, -1);
                }

                @Override
                public void onAdShow(View view, int i) {
                    reportEvent(AdEventType.DISPLAY_AD, AdLocation.NONE, -1);
                }

                // A failure calls notifyRefreshed for that ad alone while the others can still
                // render: with three ads and one failure, setAds runs twice and notifyRefreshed
                // once.
                @Override
                public void onRenderFail(View view, String s, int i) {
                    notifyRefreshed();
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    // Each successful render wraps only the ad that rendered. With three ads, setAds
                    // and REQUEST_SUCCESS_AD run once per rendered ad, each time with 1 item.
                    List<NativeAd> ads2 = ArrayUtils.map(Collections.singletonList(ad), new ArrayUtils.Convertor<TTNativeExpressAd, NativeAd>() {
                        @Override
                        public NativeAd convert(TTNativeExpressAd ad) {
                            TouTiaoAdItem item = new TouTiaoAdItem(ad.getExpressAdView());
                            return item;
                        }
                    });
                    setAds(ads2);
                }
            });

            bindDislike(activity, ad);

            ad.render();
        }

    }

    /**
     * Any dislike choice hides the express view with GONE when the view exists, ignoring position
     * and value; cancel and refuse leave it shown.
     */
    private void setDislike(Activity activity, final TTNativeExpressAd ad) {
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                View view = ad.getExpressAdView();
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onRefuse() {
            }
        });
    }

    /**
     * Only forwards to setDislike with the same arguments.
     */
    private void bindDislike(final Activity activity, final TTNativeExpressAd ad) {
        setDislike(activity, ad);
    }

    @Override
    protected void setAds(List<NativeAd> ads) {
        reportEvent(AdEventType.REQUEST_SUCCESS_AD, AdLocation.NONE, ads.size());
        super.setAds(ads);
    }

    private static void reportEvent(AdEventType eventType, AdLocation location, int size) {
        DrarinoStatsReporter.logEvent(new AdStatsEvent(eventType, AdSource.TOUTIAO_ADSDK, "", location, size));
    }

    /**
     * Holds only the rendered express view; the base constructor gets four nulls and every other
     * override returns null or -1, or does nothing.
     */
    public static class TouTiaoAdItem extends NativeAd {

        private View adView;

        TouTiaoAdItem(View adView) {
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
        public void release() {

        }

        @Override
        public View getAdView() {
            return adView;
        }

        @Override
        public AdPlatform getPlatform() {
            return AdPlatform.TOUTIAO_SDK;
        }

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
