/*
 * Loads feed ads for one slot through AdLoaderBuilder, keeps the raw items that carry the required
 * content, and wraps each in a DrarinoAdItem before passing the list to NativeAdLoader.setAds. An
 * SDK error, an empty result or a result with no usable item calls notifyRefreshed instead.
 * Requests and successful batches are logged to DrarinoStatsReporter under the DRARINO source.
 * Each DrarinoAdItem serves its raw item's data, tracks an impression when its download view is
 * bound, and on click chooses between opening an installed app, starting an app download, a
 * caller's listener and in-app navigation.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdStatsEvent.AdEventType;
import unnamed.AdStatsEvent.AdLocation;
import unnamed.AdStatsEvent.AdSource;

public class DrarinoAdLoader extends NativeAdLoader {
    private String posId;
    private AdLoader loader;

    public DrarinoAdLoader(String posId) {
        this.posId = posId;
    }

    @Override
    public void loadAds(Activity activity, int count) {
        if (loader != null) {
            loader.load();
        }
        // The loader is built from SystemUtil's context and asks for count ads on posId, with test
        // mode off.
        loader = new AdLoaderBuilder(SystemUtil.getContext()).setSlot(posId, count).setTestMode(false).build();
        loader.setLoadListener(new AdLoadListener() {
            @Override
            public void onLoaded(List<AdItem2> rawAds) {
                handleAds(rawAds);
            }

            @Override
            public void onError(Throwable throwable) {
                notifyRefreshed();
            }
        });
        // REQUEST_AD is logged once the listener is attached, with -1 as the size.
        reportEvent(AdEventType.REQUEST_AD, AdLocation.NONE, -1);
    }

    @Override
    protected void setAds(List<NativeAd> ads) {
        // Logs REQUEST_SUCCESS_AD with the batch size before delegating; handleAds only calls this
        // with a non-empty list.
        reportEvent(AdEventType.REQUEST_SUCCESS_AD, AdLocation.NONE, ads.size());
        super.setAds(ads);
    }

    private static void reportEvent(AdEventType eventType, AdLocation location, int size) {
        DrarinoStatsReporter.logEvent(new AdStatsEvent(eventType, AdSource.DRARINO, "", location, size));
    }

    /**
     * Keeps only items whose hasRequiredContent is true, creating the list on the first such item.
     * If the input is empty or every item is rejected, setAds is skipped and notifyRefreshed is
     * called. With three raw items of which one is usable, setAds receives a one-item list.
     */
    private void handleAds(List<AdItem2> rawItems) {
        boolean loaded = false;
        if (!rawItems.isEmpty()) {
            List<NativeAd> ads = null;
            for (AdItem2 ad : rawItems) {
                if(ad.hasRequiredContent())
                {
                    if(ads == null) {
                        ads = new ArrayList<>();
                    }
                    ads.add(new DrarinoAdItem(ad));
                }
            }
            if(ads != null && !ads.isEmpty()) {
                setAds(ads);
                loaded = true;
            }
        }
        if (!loaded) {
            notifyRefreshed();
        }
    }

    @Override
    public int getAdCount() {
        return 1;
    }

    public static class DrarinoAdItem extends NativeAd {
        @Expose @SerializedName("raw_ad")
        private AdItem2 rawAd;

        static final AdSize DEFAULT_SIZE = new AdSize(1000, 500);
        static final AdSize GALLERY_SIZE = new AdSize(960, 640);

        /**
         * Leaves rawAd null; every method below that reads rawAd needs it set, as the other
         * constructor does.
         */
        DrarinoAdItem() {
        }

        DrarinoAdItem(AdItem2 rawAd) {
            super(getTitleOf(rawAd), getImageOf(rawAd), rawAd.getUrls(), getSizeOf(rawAd));
            this.rawAd = rawAd;
        }

        @Override
        public void onAdClicked2() {
            rawAd.trackPlayStart(SystemUtil.getContext());
        }

        @Override
        public void onAdExposed() {
            rawAd.trackPlayUpdate(SystemUtil.getContext());
        }

        @Override
        public void release() {
        }

        @Override
        public String getAdId() {
            return rawAd.getClickUrl();
        }

        @Override
        public String getDescription() {
            return rawAd.getImageUrl();
        }

        @Override
        public String getClickUrl() {
            return SystemUtil.getContext().getString(R.string.ad_access_website);
        }

        @Override
        public AdPlatform getPlatform() {
            // A null or empty label becomes an empty string, which matches neither code and maps
            // to UNKNOWN; the match ignores case, so BD also maps to BAIDU.
            String label = TextUtils.isEmpty(rawAd.getLabel()) ? "" : rawAd.getLabel();
            if (label.equalsIgnoreCase("bd")) {
                return AdPlatform.BAIDU;
            } else if (label.equalsIgnoreCase("adv")) {
                return AdPlatform.AdView;
            } else {
                return AdPlatform.UNKNOWN;
            }
        }

        @Override
        public String getVideoUrl() {
            return rawAd.getAssetUrl(SystemUtil.getActivity());
        }

        @Override
        public Object getKey() {
            return rawAd;
        }

        @Override
        public long getExpireTime() {
            // Returns the milliseconds left, not an absolute time: an item expiring 5000 ms from
            // now returns 5000, and an expired one returns a negative value.
            return rawAd.getExpireMillis() - System.currentTimeMillis();
        }

        @Override
        public void bindDownloadView(View downloadView, String category, AdLocation location) {
            // When the show limit allows it, an impression is tracked with the application context
            // and DISPLAY_AD is logged; otherwise only EXCESSIVE_DISPLAY_AD is logged and no
            // impression is tracked.
            if (checkShowLimit()) {
                rawAd.trackImpression(downloadView.getContext().getApplicationContext());
                DrarinoStatsReporter.logEvent(new AdStatsEvent(AdEventType.DISPLAY_AD, AdSource.DRARINO, category, location, -1));
            } else {
                DrarinoStatsReporter.logEvent(new AdStatsEvent(AdEventType.EXCESSIVE_DISPLAY_AD, AdSource.DRARINO, category, location, -1));
            }
        }

        @Override
        public void bindView(View clickView, AdClickListener clickListener, String category, AdLocation location) {
            // Starts from the URL the raw item resolves for this view; an impression URL that
            // resolves to an app on the device replaces it, and failing that, a viewable URL that
            // does.
            String url = rawAd.resolveClickUrl(clickView);
            boolean isInstalled = false;

            if(isInstalled(this.rawAd.getImpressionUrl())) {
                isInstalled = true;
                url = this.rawAd.getImpressionUrl();
            } else if(isInstalled(this.rawAd.getViewableUrl())) {
                isInstalled = true;
                url = this.rawAd.getViewableUrl();
            }

            // Branch order matters: an installed app is opened directly by intent URI, then
            // download ads start a download, then a supplied listener gets the URL, and only
            // without one is a News navigation posted. CLICKED_AD is logged after any of these; a
            // refused click tracks nothing and logs EXCESSIVE_CLICKED_AD.
            if (checkClickLimit()) {
                rawAd.trackClick(clickView);
                if(isInstalled) {
                    rawAd.trackTouch(clickView);
                    ExternalUrlHandler.openIntentUri(url, false);
                } else if(rawAd.isDownload()) {
                    handleDownload(rawAd, url);
                } else if(clickListener != null) {
                    clickListener.onAdClick(this, url);
                } else {
                    EventDispatcher.post(new NavigationRequest(url, BrowserController.OpenSource.News, false));
                }
                DrarinoStatsReporter.logEvent(new AdStatsEvent(AdEventType.CLICKED_AD, AdSource.DRARINO, category, location, -1));
            } else {
                DrarinoStatsReporter.logEvent(new AdStatsEvent(AdEventType.EXCESSIVE_CLICKED_AD, AdSource.DRARINO, category, location, -1));
            }

        }

        /**
         * A URI counts as an installed app when it parses as an intent URI and DeviceInfo finds a
         * non-empty app label for it; an empty URI or any parse or lookup exception gives false.
         */
        private boolean isInstalled(String uri) {
            if (!TextUtils.isEmpty(uri)) {
                try {
                    Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                    String label = DeviceInfo.getAppLabel(SystemUtil.getContext(), intent, "");
                    return !TextUtils.isEmpty(label);
                } catch (Exception ignored) {
                }
            }
            return false;
        }

        /**
         * News feed items use the content URL as title and image feed items the secondary URL; any
         * other kind gets a null title.
         */
        private static String getTitleOf(AdItem2 ad) {
            if (ad.isNewsFeed()) {
                return ad.getContentUrl();
            } else if (ad.isImageFeed()) {
                return ad.getSecondaryUrl();
            }
            return null;
        }

        private static String getImageOf(AdItem2 ad) {
            return ad.getContentUrl();
        }

        /**
         * An explicit size on the raw item wins; otherwise gallery items get 960x640 and all
         * others 1000x500. A new AdSize is built each time, so the static defaults are never
         * handed out themselves.
         */
        private static AdSize getSizeOf(AdItem2 ad) {
            if (ad.getSize() != null) {
                return new AdSize(ad.getSize().width, ad.getSize().height);
            } else if (ad.isGalleryFeed()) {
                return new AdSize(GALLERY_SIZE.width, GALLERY_SIZE.height);
            } else {
                return new AdSize(DEFAULT_SIZE.width, DEFAULT_SIZE.height);
            }
        }

        /**
         * Sets a listener on the AppDownloader instance, then starts downloading clickUrl. Each
         * stage goes to a tracking call on rawAd: start to trackViewable, complete to trackClose,
         * success to trackVideoStart, ready to install to trackVideoEnd.
         */
        private static void handleDownload(final AdItem2 rawAd, String clickUrl) {
            AppDownloader.getInstance().setListener(new AppDownloader.DownloadListener2() {
                @Override
                public void onDownloadStart() {
                    rawAd.trackViewable(SystemUtil.getContext());
                }

                @Override
                public void onDownloadComplete() {
                    rawAd.trackClose(SystemUtil.getContext());
                }

                @Override
                public void onDownloadSuccess() {
                    rawAd.trackVideoStart(SystemUtil.getContext());
                }

                @Override
                public void onReadyToInstall() {
                    rawAd.trackVideoEnd(SystemUtil.getContext());
                }
            });
            AppDownloader.getInstance().startDownload(clickUrl);
        }
    }
}
