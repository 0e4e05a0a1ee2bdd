/*
 * Loads a TouTiao splash ad sized to the screen and turns the SDK callbacks into AdViewCallback
 * calls. show arms the base-class timeout, detaches any earlier listener, and creates a new one.
 * It sends a request only when codeId is non-empty; otherwise only the armed timeout is left to
 * end the attempt. A loaded ad is passed on as a wrapper whose view is the SDK's splash view.
 * Clicks, skips and running out of time then all report onShown through an interaction listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;

import unnamed.AdStatsEvent.AdEventType;
import unnamed.AdStatsEvent.AdLocation;
import unnamed.AdStatsEvent.AdSource;

public class TouTiaoSplashAdLoader extends AdView {
    private String appId;

    private String codeId;

    private TouTiaoSplashListener adListener;

    public TouTiaoSplashAdLoader(String appId, String codeId) {
        this.appId = appId;
        this.codeId = codeId;
    }

    @Override
    public void show(
            Activity activity,
            ViewGroup adRootView,
            TextView skipText,
            int timeout,
            final AdViewCallback callback) {
        // The timeout is armed and the old listener detached before the codeId check, so even an
        // empty codeId leaves a pending timeout.
        postTimeout(timeout, null, callback);
        dismiss();

        adListener = new TouTiaoSplashListener(callback);
        if (!TextUtils.isEmpty(codeId)) {
            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
            WindowManager windowManager =
                    (WindowManager) SystemUtil.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            // The slot asks for images at the full display size in pixels, read from the default
            // display.
            display.getMetrics(outMetrics);
            AdSlot slot =
                    new AdSlot.Builder()
                            .setCodeId(codeId)
                            .setSupportDeepLink(true)
                            .setImageAcceptedSize(outMetrics.widthPixels, outMetrics.heightPixels)
                            .build();
            adNative.loadSplashAd(slot, adListener, timeout);
            DrarinoStatsReporter.logEvent(
                    new AdStatsEvent(
                            AdEventType.REQUEST_AD,
                            AdSource.TOUTIAO_SPLASH,
                            "",
                            AdLocation.SPLASH,
                            -1));
        }
    }

    /**
     * callback is nulled by dismiss. Each SDK load callback checks it before cancelling the
     * timeout and forwarding.
     */
    class TouTiaoSplashListener implements TTAdNative.SplashAdListener {

        AdViewCallback callback;

        TouTiaoSplashListener(AdViewCallback callback) {
            this.callback = callback;
        }

        /**
         * A load error is reported as onTimeout, the same outcome as the fallback timeout.
         */
        @Override
        public void onError(int code, String message) {
            if (callback != null) {
                cancelTimeout();
                callback.onTimeout();
            }
        }

        /**
         * The SDK's own timeout is reported as onShown, not onTimeout, unlike onError above.
         */
        @Override
        public void onTimeout() {
            if (callback != null) {
                cancelTimeout();
                callback.onShown();
            }
        }

        @Override
        public void onSplashAdLoad(TTSplashAd splashAd) {
            if (callback != null) {
                cancelTimeout();
                if (splashAd == null) {
                    return;
                }
                // The success stat is logged before onLoaded, so it is recorded even if the caller
                // throws while rendering.
                DrarinoStatsReporter.logEvent(
                        new AdStatsEvent(
                                AdEventType.REQUEST_SUCCESS_AD,
                                AdSource.TOUTIAO_SPLASH,
                                "",
                                AdLocation.SPLASH,
                                1));
                callback.onLoaded(wrapAd(splashAd));

                // These handlers read the listener's callback field when they fire. Clicks, skips
                // and the ad running out all end the splash through onShown, and a display only
                // logs a stat.
                splashAd.setSplashInteractionListener(
                        new TTSplashAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int type) {
                                DrarinoStatsReporter.logEvent(
                                        new AdStatsEvent(
                                                AdEventType.CLICKED_AD,
                                                AdSource.TOUTIAO_SPLASH,
                                                "",
                                                AdLocation.SPLASH,
                                                -1));
                                callback.onShown();
                            }

                            @Override
                            public void onAdShow(View view, int type) {
                                DrarinoStatsReporter.logEvent(
                                        new AdStatsEvent(
                                                AdEventType.DISPLAY_AD,
                                                AdSource.TOUTIAO_SPLASH,
                                                "",
                                                AdLocation.SPLASH,
                                                -1));
                            }

                            @Override
                            public void onAdSkip() {
                                callback.onShown();
                            }

                            @Override
                            public void onAdTimeOver() {
                                callback.onShown();
                            }
                        });
            }
        }
    }

    /**
     * Detaching the listener leaves the SDK request running but drops its later load callbacks.
     */
    @Override
    protected void dismiss() {
        if (adListener != null) {
            adListener.callback = null;
        }
    }

    private AdItem wrapAd(TTSplashAd splashAd) {
        return new TouTiaoSplashAdWrapper(this, splashAd, null);
    }

    /**
     * Wraps the SDK ad: getKey returns the ad itself and getView returns its splash view, while
     * the click and show hooks do nothing.
     */
    public static class TouTiaoSplashAdWrapper extends AdItem {
        private TTSplashAd splashAd;
        private TouTiaoSplashAdLoader owner;

        TouTiaoSplashAdWrapper(TouTiaoSplashAdLoader owner, TTSplashAd splashAd, String title) {
            super(title);
            this.splashAd = splashAd;
            this.owner = owner;
        }

        @Override
        public String getTitle() {
            return super.getTitle();
        }

        @Override
        public AdVendor getVendor() {
            return AdVendor.TOUTIAO_SPLASH;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        @Override
        public void onClick(View v, ClickCallback callback, String adSource, AdLocation adLocation) {}

        @Override
        public void onShow(View v, String adSource, AdLocation adLocation) {}

        @Override
        public Object getKey() {
            return splashAd;
        }

        @Override
        public View getView() {
            return splashAd.getSplashView();
        }
    }

    /**
     * Fixed type code for this loader; the GDT loader returns 5.
     */
    @Override
    public int getType() {
        return 7;
    }
}
