/*
 * Requests a splash ad for one slot and turns the first loaded ad into an item for the caller.
 * show arms a timeout, detaches any earlier load, builds a loader with a fresh LoadCallback and
 * logs the request. LoadCallback passes success or failure on to the caller unless the timeout or
 * dismiss has already cleared it. SplashAdItem wraps the raw ad, logs impressions and routes a
 * click to an app intent, a download or a page.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.List;

public class SplashAdView extends AdView {
    private String slotId;
    /**
     * Given to each SplashAdItem as its priority. This is not the priority passed to show, which
     * serves as the timeout.
     */
    private int priority;
    private AdLoader loader;
    private LoadCallback callback;

    public SplashAdView() {
    }

    public SplashAdView(String slotId, int priority) {
        this.slotId = slotId;
        this.priority = priority;
    }

    @Override
    public void show(Activity activity, final ViewGroup adContainer, TextView abadLabel, final int priority, final AdView.AdViewCallback callback) {
        // The priority argument is used as the timeout in milliseconds. For example, 2000 arms a
        // timeout that fires after 2300 ms.
        int timeout = priority;
        final String source = null;
        postTimeout(timeout, source, callback);
        // Because this runs after the timer is armed, it cuts the previous LoadCallback off from
        // its caller, so a late result from an earlier show is dropped.
        dismiss();

        this.callback = new LoadCallback(callback);
        this.loader = new AdLoaderBuilder(SystemUtil.getContext()).setSlot(slotId, 1).setTestMode(false).build();
        loader.setLoadListener(this.callback);

        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD, AdStatsEvent.AdSource.DRARINO_SPLASH, "", AdStatsEvent.AdLocation.SPLASH, -1));
    }


    @Override
    protected void dismiss() {
        if (callback != null) {
            // With the inner callback nulled, later onLoaded and onError calls do nothing.
            callback.callback = null;
        }
    }

    private AdItem toItem(List<AdItem2> items) {
        // Only the first ad is used. An empty list throws IndexOutOfBoundsException.
        return new SplashAdItem(items.get(0), priority);
    }

    @Override
    public int getType() {
        // Type 1 has no case in AdSdkInitializer.forType, so no SDK setup runs for this view.
        return 1;
    }

    class LoadCallback implements AdLoadListener {
        AdViewCallback callback;

        public LoadCallback(AdViewCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLoaded(List<AdItem2> items) {
            if (callback != null) {
                // Cancelling first keeps a pending timeout from also reporting onTimeout after the
                // load.
                cancelTimeout();
                DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_SUCCESS_AD, AdStatsEvent.AdSource.DRARINO_SPLASH, "", AdStatsEvent.AdLocation.SPLASH, 1));
                callback.onLoaded(toItem(items));
            }
        }

        @Override
        public void onError(Throwable error) {
            if (callback != null) {
                cancelTimeout();
                // Load errors reach the caller as onTimeout, since AdViewCallback has no error
                // method.
                callback.onTimeout();
            }
        }
    }

    public static class SplashAdItem extends AdItem {
        /**
         * Serialized as raw_ad. It is also the item's key, so two items that wrap the same raw ad
         * are equal.
         */
        @Expose
        @SerializedName("raw_ad")
        private AdItem2 rawAd;
        private int priority;

        SplashAdItem(AdItem2 rawAd, int priority) {
            super(titleOf(rawAd));
            this.rawAd = rawAd;
            this.priority = priority;
        }

        private static String titleOf(AdItem2 rawAd) {
            return rawAd.getContentUrl();
        }

        @Override
        public AdVendor getVendor() {
            return AdVendor.BXB_SPLASH;
        }

        @Override
        public Object getKey() {
            return rawAd;
        }

        @Override
        public void onShow(View adView, String channel, AdStatsEvent.AdLocation adLocation) {
            rawAd.trackImpression(adView.getContext().getApplicationContext());
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD, AdStatsEvent.AdSource.DRARINO_SPLASH, channel, adLocation, -1));
        }

        @Override
        public void onClick(View adView, ClickCallback callback, String channel, AdStatsEvent.AdLocation adLocation) {
            // The URL is chosen in order: the impression URL if it parses as an intent with an app
            // label, else the viewable URL under the same test, else the resolved click URL. For
            // example, if neither URL can be opened, url stays the resolved click URL and isUrl
            // stays false.
            String resolvedUrl = rawAd.resolveClickUrl(adView);
            String url = resolvedUrl;

            boolean isUrl = false;
            if (canOpenIntent(rawAd.getImpressionUrl())) {
                isUrl = true;
                url = rawAd.getImpressionUrl();
            } else {
                isUrl = canOpenIntent(rawAd.getViewableUrl());
                if (isUrl) {
                    url = rawAd.getViewableUrl();
                }
            }
            // Click tracking runs on every path. Touch tracking runs only on the intent path.
            rawAd.trackClick(adView);
            // An openable intent wins, then download ads, then the caller's redirect callback.
            // Without a callback, a navigation request is posted.
            if (isUrl) {
                rawAd.trackTouch(adView);
                ExternalUrlHandler.openIntentUri(url, false);
            } else if (rawAd.isDownload()) {
                launchAd(adView.getContext(), rawAd, url);
            } else {
                if (callback != null) {
                    callback.onRedirect(this, url);
                } else {
                    EventDispatcher.post(new NavigationRequest(url, BrowserController.OpenSource.News, false));
                }
            }
            DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD, AdStatsEvent.AdSource.DRARINO_SPLASH, channel, adLocation, -1));
        }

        private boolean canOpenIntent(String url) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    // Parsed with URI_INTENT_SCHEME, so intent: URIs give a full Intent. Parse
                    // errors and empty labels both count as not openable.
                    Intent intent = Intent.parseUri(url,
                            Intent.URI_INTENT_SCHEME);
                    if (!TextUtils.isEmpty(DeviceInfo.getAppLabel(SystemUtil.getContext(), intent, ""))) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
            return false;
        }

        @Override
        public String getTitle() {
            return super.getTitle();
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
        public int getPriority() {
            return priority;
        }

        private static void launchAd(final Context context, final AdItem2 info, String url) {
            // If the description names an installed package, that app is opened and nothing is
            // downloaded. Otherwise the URL is downloaded.
            if (!TextUtils.isEmpty(info.getDescription())) {
                if (DeviceInfo.isPackageInstalled(context, info.getDescription())) {
                    DeviceInfo.launchPackage(context, info.getDescription());
                    return;
                }
            }
            // The listener is set before startDownload. Download start maps to viewable tracking,
            // complete and ready-to-install both map to close tracking, and success maps to
            // video-start tracking.
            AppDownloader.getInstance().setListener(new AppDownloader.DownloadListener2() {
                @Override
                public void onDownloadStart() {
                    info.trackViewable(SystemUtil.getContext());
                }

                @Override
                public void onDownloadComplete() {
                    info.trackClose(SystemUtil.getContext());
                }

                @Override
                public void onDownloadSuccess() {
                    info.trackVideoStart(SystemUtil.getContext());
                }

                @Override
                public void onReadyToInstall() {
                    info.trackClose(SystemUtil.getContext());
                }
            });
            AppDownloader.getInstance().startDownload(url);
        }
    }
}
