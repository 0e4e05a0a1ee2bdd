/*
 * Keeps a local queue of native ads fetched from a shared NativeAdLoader and exposes it as an
 * AdPoolSource. load() subscribes to the loader and to memory callbacks, and show() detaches from
 * both and empties the queue. getAdCache() and release() drop expired ads and start a refill when
 * the queue is empty. The loader answers through onChanged(), which wraps and filters the new ads,
 * sets a back-off for the next fetch and, if setCallback() armed a one-shot listener, hands that
 * listener the first ad. PooledAd adapts each loaded ad to AdObject and takes its expiry default
 * from the enclosing pool.
 */
package unnamed;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class AutoFetchSourcePool implements NativeAdLoader.AdLoaderListener, AdPoolSource, ComponentCallbacks2 {
    /**
     * Guards load() and show(), so repeated calls neither subscribe twice nor detach twice.
     */
    private boolean started;
    /**
     * True from fetchAds() until onChanged() or onRefreshed(); while it is set, canFetch() refuses
     * a second request.
     */
    private boolean fetching;
    /**
     * Wall-clock milliseconds before which canFetch() refuses; 0 means there is no back-off.
     */
    private long nextFetchTime;
    private final List<AdObject> ads;
    /**
     * Ads found in this set are skipped by addAds; trimCache caps its size.
     */
    private LinkedHashSet<AdObject> recentAds;
    private final NativeAdLoader source;
    private PreferenceManager preferences = null;
    /**
     * One-shot receiver set by setCallback and cleared after onChanged delivers to it.
     */
    private AdPoolSource.AdListener listener;
    private final int cacheSize;
    /**
     * Milliseconds to wait after a fetch that added nothing or after a refresh.
     */
    private final long fetchInterval;
    /**
     * Pool-wide ad lifetime in milliseconds, which PooledAd.getLifetime combines with each ad's
     * own lifetime.
     */
    private final long expireTime;
    private final String poolName;
    private final int exposeLimit;
    private final int clickLimit;
    /**
     * When true, getCount always reports 1 and fetchIfNeeded never fetches.
     */
    private final boolean asyncFetch;

    /**
     * Settings read by Gson under the serialized names. The constructor replaces a non-positive
     * cache size, protect time or expire time with a default, and uses the limits and the async
     * flag as given.
     */
    public static class FetchConfig {
        @Expose
        @SerializedName("cache_size")
        int cacheSize;
        @Expose
        @SerializedName("fetch_protect_time")
        long fetchProtectTime;
        @Expose
        @SerializedName("default_expire_time")
        long defaultExpireTime;
        @Expose
        @SerializedName("expose_limit")
        int exposeLimit;
        @Expose
        @SerializedName("click_limit")
        int clickLimit;
        @Expose
        @SerializedName("asyn_fetch_ad")
        boolean asyncFetchAd;

        public int getCacheSize() {
            return this.cacheSize;
        }

        public long getFetchProtectTime() {
            return this.fetchProtectTime;
        }

        public long getDefaultExpireTime() {
            return this.defaultExpireTime;
        }

        public int getExposeLimit() {
            return this.exposeLimit;
        }

        public int getClickLimit() {
            return this.clickLimit;
        }

        public boolean isAsyncFetchAd() {
            return this.asyncFetchAd;
        }
    }

    /**
     * Times in the config are in seconds and are stored as milliseconds. Example:
     * fetch_protect_time 0 falls back to 30, so fetchInterval is 30000; default_expire_time 600
     * gives expireTime 600000, and 0 gives the 45-minute default of 2700000.
     */
    public AutoFetchSourcePool(NativeAdLoader source, String name, FetchConfig config) {
        this.recentAds = new LinkedHashSet();
        this.ads = new LinkedList();
        this.poolName = name;
        this.source = source;
        int i = 5;
        if (config.getCacheSize() > 0) {
            i = config.getCacheSize();
        }
        this.cacheSize = i;
        long j = 30;
        if (config.getFetchProtectTime() > 0) {
            j = config.getFetchProtectTime();
        }
        this.fetchInterval = j * 1000;
        j = 45 * 60;
        if (config.getDefaultExpireTime() > 0) {
            j = config.getDefaultExpireTime();
        }
        this.expireTime = j * 1000;
        this.exposeLimit = config.getExposeLimit();
        this.clickLimit = config.getClickLimit();
        this.asyncFetch = config.isAsyncFetchAd();
    }

    @Override
    public void load() {
        // Only the first call after construction or after show() subscribes.
        if (!this.started) {
            this.source.addListener(this);
            SystemUtil.getContext().registerComponentCallbacks(this);
            this.started = true;
        }
    }

    @Override
    public void setCallback(AdPoolSource.AdListener callback) {
        // Initializes the SDK chosen from the loader's getAdCount(), then asks the loader for a
        // single ad. The answer reaches callback once, through onChanged().
        AdSdkInitializer.forType(this.source.getAdCount()).initialize();
        this.listener = callback;
        this.source.loadAds(SystemUtil.getActivity(), 1);
    }

    @Override
    public void show() {
        // Reverses load(). Clearing fetching means a fetch still in flight no longer blocks the
        // next one.
        if (this.started) {
            SystemUtil.getContext().unregisterComponentCallbacks(this);
            this.source.removeListener(this);
            this.ads.clear();
            this.started = false;
            this.fetching = false;
        }
    }

    @Override
    public AdObject getAdCache() {
        // Expired ads are dropped before the head is taken. The refill check runs after the
        // removal, so taking the last ad can start a fetch.
        removeExpired();
        AdObject ad = this.ads.isEmpty() ? null : this.ads.remove(0);
        fetchIfNeeded();
        return ad;
    }

    @Override
    public final int getCount() {
        // In async mode the count stays 1 even when the queue is empty, so composite pools still
        // pick this pool and getAdCache may return null.
        if (this.asyncFetch) {
            return 1;
        }
        return this.ads.size();
    }

    @Override
    public String getKey() {
        return this.poolName;
    }

    private void removeExpired() {
        // Removes every ad whose isValid() reports that it has outlived its lifetime.
        Iterator<AdObject> itor = this.ads.iterator();
        while (itor.hasNext()) {
            if (itor.next().isValid()) {
                itor.remove();
            }
        }
    }

    @Override
    public void release() {
        removeExpired();
        fetchIfNeeded();
    }

    @Override
    public void onTrimMemory(int level) {
        // Level 10 is ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW; only at that level is the
        // recent set cut to 20 entries.
        if (level == 10) {
            trimCache(20);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        // Empties the recent set; the ad queue itself is kept.
        trimCache(0);
    }

    private void fetchIfNeeded() {
        // Async pools never fetch here. Otherwise the SDK is initialized, and a fetch starts only
        // when no fetch is in flight, the network is up, the back-off has passed and the queue is
        // empty. Errors are logged and swallowed, so getAdCache still returns the ad it already
        // took.
        if (!this.asyncFetch) {
            try {
                AdSdkInitializer.forType(this.source.getAdCount()).initialize();
                if (canFetch() && needsFetch()) {
                    fetchAds();
                }
            } catch (Exception e) {
                OpLog.e("AutoFetchSourcePool", "Error when fetchIfNeeded", e);
            }
        }
    }

    private boolean isUnsupported(NativeAdLoader.NativeAd ad) {
        // Video ads are rejected on API 18 (JELLY_BEAN_MR2) and below.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 && ad.getStyle() == NativeAdLoader.NativeAd.AdStyle.VIDEO;
    }

    protected final void addAds(List<NativeAdLoader.NativeAd> ads) {
        // Each accepted ad gets the pool's expose and click limits, is wrapped, and is appended to
        // the tail of the queue unless the recent set already holds it. The recent set is then
        // capped at 40.
        for (NativeAdLoader.NativeAd ad : ads) {
            if (!isUnsupported(ad)) {
                ad.setLimits(this.exposeLimit, this.clickLimit);
                PooledAd cache = wrap(ad);
                if (!this.recentAds.contains(cache)) {
                    this.ads.add(cache);
                    trimCache(40);
                }
            }
        }
    }

    // Drops the oldest recent ads down to maxSize; 0 clears them all.
    private void trimCache(int maxSize) {
        if (maxSize == 0) {
            this.recentAds.clear();
        } else if (this.recentAds.size() > maxSize) {
            // Example: with 45 entries and maxSize 40, count is 5, so the first five entries in
            // insertion order are removed.
            int count = this.recentAds.size() - maxSize;
            Iterator<AdObject> it = this.recentAds.iterator();
            while (it.hasNext() && count > 0) {
                it.next();
                it.remove();
                count--;
            }
        }
    }

    protected void fetchAds() {
        // Asks for enough ads to refill the queue to cacheSize. Because fetchIfNeeded only fetches
        // when the queue is empty, this is the whole cacheSize, 5 by default.
        this.fetching = true;
        this.source.loadAds(SystemUtil.getActivity(), this.cacheSize - getCount());
    }

    protected boolean needsFetch() {
        return getCount() <= 0;
    }

    protected boolean canFetch() {
        return (this.fetching || !NewsFlowUtils.isNetworkAvailable() || System.currentTimeMillis() <= this.nextFetchTime) ? false : true;
    }

    @Override
    public void onChanged() {
        this.fetching = false;
        if (this.source.hasAds()) {
            // before and after are both read before removeInvalid, so the back-off depends only on
            // whether addAds grew the queue. Example: 2 queued ads plus 3 new ones give after 5 >
            // 2, so nextFetchTime becomes 0. If no new ads were added, or in async mode where both
            // counts are 1, it becomes now plus fetchInterval.
            long before = (long) getCount();
            addAds(this.source.getAds());
            long after = (long) getCount();
            removeInvalid();
            getCount();
            if (after <= before) {
                this.nextFetchTime = System.currentTimeMillis() + this.fetchInterval;
            } else {
                this.nextFetchTime = 0;
            }
        } else {
            this.nextFetchTime = System.currentTimeMillis() + this.fetchInterval;
        }
        // A listener armed by setCallback receives the head of the queue, or null if the queue is
        // empty. The remaining queued ads are then discarded and the listener is dropped, so it
        // fires only once.
        if (this.listener != null) {
            if (!this.ads.isEmpty()) {
                this.listener.onLoaded((AdObject) this.ads.remove(0));
                this.ads.clear();
            } else {
                this.listener.onLoaded(null);
            }
            this.listener = null;
        }
    }

    private void removeInvalid() {
        // Keeps only ads whose isVideoAd() is true, which for a PooledAd means the loaded ad
        // reports content.
        Iterator<AdObject> itor = this.ads.iterator();
        while (itor.hasNext()) {
            if (!itor.next().isVideoAd()) {
                itor.remove();
            }
        }
    }

    @Override
    public void onRefreshed() {
        // A refresh also ends the fetch in flight and starts the back-off. The listener is told
        // but kept, unlike in onChanged.
        this.nextFetchTime = System.currentTimeMillis() + this.fetchInterval;
        this.fetching = false;
        if (this.listener != null) {
            this.listener.onRefreshed();
        }
    }

    /**
     * Overridable hook that turns each loaded ad into the AdObject stored in the queue.
     */
    protected PooledAd wrap(NativeAdLoader.NativeAd response) {
        return new PooledAd(response);
    }

    /**
     * Adapts a NativeAd to AdObject. While an event listener is set, it also listens on the pool's
     * loader.
     */
    public class PooledAd implements AdObject, NativeAdLoader.AdLoaderListener {
        @Expose
        @SerializedName("ad_response")
        private NativeAdLoader.NativeAd adResponse;
        /**
         * Set only while setAdListener keeps this ad subscribed to the pool's loader.
         */
        private AdListener listener;

        public PooledAd(NativeAdLoader.NativeAd response) {
            this.adResponse = response;
        }

        // True once the ad is older than its lifetime.
        @Override
        public boolean isValid() {
            if (getLifetime() <= 0 || SystemClock.elapsedRealtime() - this.adResponse.getLoadTime() < getLifetime()) {
                return false;
            }
            return true;
        }

        /**
         * Combines the ad's own expire time with the pool's expireTime; isValid compares the
         * result with an age in milliseconds. If both are positive the smaller wins, if only one
         * is positive that one is used, and if neither is positive the result is -1, which isValid
         * treats as never expiring. Example: pool 2700000 and ad 600000 give 600000.
         */
        long getLifetime() {
            long lifetime = this.adResponse.getExpireTime();
            if (AutoFetchSourcePool.this.expireTime <= 0 || lifetime <= 0) {
                if (lifetime > 0) {
                    return lifetime;
                }
                if (AutoFetchSourcePool.this.expireTime > 0) {
                    return AutoFetchSourcePool.this.expireTime;
                }
                return -1;
            }
            return Math.min(AutoFetchSourcePool.this.expireTime, lifetime);
        }

        @Override
        public boolean isVideoAd() {
            return this.adResponse.hasContent();
        }

        @Override
        public String getTitle() {
            return this.adResponse.getAdId();
        }

        @Override
        public String getDescription() {
            return this.adResponse.getIconUrl();
        }

        @Override
        public ImageInfo getImage() {
            // Both image accessors use the loaded ad's one size for width and height. Without a
            // big image URL there is no image.
            if (this.adResponse.getBigImageUrl() == null) {
                return null;
            }
            return new ImageInfo(this.adResponse.getBigImageUrl(), this.adResponse.getSize().width, this.adResponse.getSize().height);
        }

        @Override
        public ImageInfo[] getImages() {
            List<ImageInfo> images = new ArrayList();
            // A null URL array yields an empty array rather than null.
            String[] imageUrls = this.adResponse.getImageUrls();
            if (imageUrls != null) {
                for (String url : imageUrls) {
                    images.add(new ImageInfo(url, this.adResponse.getSize().width, this.adResponse.getSize().height));
                }
            }
            return (ImageInfo[]) images.toArray(new ImageInfo[images.size()]);
        }

        @Override
        public String getIconUrl() {
            return this.adResponse.getDescription();
        }

        @Override
        public String getActionText() {
            return this.adResponse.getClickUrl();
        }

        @Override
        public String getSource() {
            return this.adResponse.getVideoUrl();
        }

        @Override
        public View getAdView() {
            return this.adResponse.getAdView();
        }

        @Override
        public void reportExposure(View view, String subtype, AdStatsEvent.AdLocation placement) {
            registerView(view, null, subtype, placement);
        }

        @Override
        public void registerView(View adView, final ClickListener clickListener, String subtype, AdStatsEvent.AdLocation placement) {
            // The click listener is adapted so it receives this PooledAd instead of the raw loaded
            // ad. Without a listener, null is passed to bindView, which is how reportExposure
            // registers the view.
            this.adResponse.bindView(adView, clickListener == null ? null : new NativeAdLoader.NativeAd.AdClickListener() {
                @Override
                public void onAdClick(NativeAdLoader.NativeAd responses, String clickUrl) {
                    clickListener.onClick(PooledAd.this, clickUrl);
                }
            }, subtype, placement);
        }

        @Override
        public void bindDownloadView(View downloadView, String subtype, AdStatsEvent.AdLocation placement) {
            this.adResponse.bindDownloadView(downloadView, subtype, placement);
            // Also records a run for this pool's name in DailyLimitedTasks. WeightPool reads that
            // count under the same key, because this pool's getKey() returns poolName.
            WeightPool.resetLimit(AutoFetchSourcePool.this.poolName);
        }

        @Override
        public void onChanged() {
        }

        @Override
        public void onRefreshed() {
        }

        @Override
        public void destroy() {
            this.adResponse.destroy();
        }

        @Override
        public void pauseVideo() {
            this.adResponse.pauseVideo();
        }

        @Override
        public AdStyle getAdStyle() {
            // Loader styles map one-to-one; any other style becomes AD_VIEW.
            switch (this.adResponse.getStyle()) {
                case ICON:
                    return AdStyle.ICON;
                case BIG_ICON:
                    return AdStyle.MOB_BIGE_ICON;
                case BIG_IMG:
                    return AdStyle.BIGIMAGE;
                case VIDEO:
                    return AdStyle.FEED_VIDEO;
                case THREE_IMG:
                    return AdStyle.THREEIMAGE;
                default:
                    return AdStyle.AD_VIEW;
            }
        }

        @Override
        public AdPlatform getPlatform() {
            // Any platform not listed becomes UNKNOWN.
            switch (this.adResponse.getPlatform()) {
                case BAIDU:
                    return AdPlatform.BAIDU;
                case AdView:
                    return AdPlatform.AdView;
                case MOB_GDT:
                    return AdPlatform.MOB_GDT;
                case GDT:
                    return AdPlatform.GDT;
                case TOUTIAO_SDK:
                    return AdPlatform.TOUTIAO_SDK;
                case SOGOU_SDK:
                    return AdPlatform.SOGOU_SDK;
                case KUAISHOU_SDK:
                    return AdPlatform.KUAISHOU_SDK;
                default:
                    return AdPlatform.UNKNOWN;
            }
        }

        @Override
        public void setAdListener(AdListener listener) {
            // A non-null listener subscribes this ad to the pool's shared loader and null
            // unsubscribes it, so every set should later be undone with a null.
            if (listener != null) {
                AutoFetchSourcePool.this.source.addListener(this);
                this.listener = listener;
                return;
            }
            AutoFetchSourcePool.this.source.removeListener(this);
            this.listener = null;
        }
    }
}
