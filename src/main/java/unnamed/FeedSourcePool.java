/*
 * Collects ads pushed by an AdEventBus under one pool id and hands them out newest first. load()
 * registers with the bus and starts from an empty list. Each onEvent wraps the event in a FeedAd,
 * puts it at the front and caps the list at 10. release() prunes ads that are past their lifetime
 * or not video, show() unregisters and empties the list, and setCallback does nothing.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.base.ThreadUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FeedSourcePool implements AdEventBus.Listener, AdPoolSource {
    private final List<AdObject> ads;
    private String name;
    private AdEventBus manager;
    /**
     * In seconds; FeedAd converts ages to seconds before comparing them with it.
     */
    private final long expireTime;
    /**
     * Key used both to register with the bus and to unregister from it.
     */
    private String poolId;
    private boolean started;
    private final int exposeLimit;
    private final int clickLimit;

    /**
     * Settings read by Gson. A non-positive expire time falls back to 2700 seconds, and the limits
     * are applied to each event as given.
     */
    public abstract static class FeedSourcePoolConfig {
        @Expose
        @SerializedName("default_expire_time")
        long expireTime;
        @Expose
        @SerializedName("expose_limit")
        int exposeLimit;
        @Expose
        @SerializedName("click_limit")
        int clickLimit;

        public long getExpireTime() {
            return this.expireTime;
        }

        public int getExposeLimit() {
            return this.exposeLimit;
        }

        public int getClickLimit() {
            return this.clickLimit;
        }
    }

    public FeedSourcePool(AdEventBus manager, String name, FeedSourcePoolConfig config, String poolId) {
        this.name = name;
        // Example: default_expire_time 0 gives 2700, while 600 keeps 600.
        this.expireTime = config.getExpireTime() > 0 ? config.getExpireTime() : 45 * 60;
        this.ads = new LinkedList();
        this.manager = manager;
        this.poolId = poolId;
        this.exposeLimit = config.getExposeLimit();
        this.clickLimit = config.getClickLimit();
    }

    @Override
    public void load() {
        if (!this.started) {
            this.manager.register(this.poolId, this);
            // Ads left over from an earlier run are dropped, so a restarted pool holds only events
            // received after it registered.
            this.ads.clear();
            this.started = true;
        }
    }

    @Override
    public void setCallback(AdPoolSource.AdListener callback) {
    }

    @Override
    public void show() {
        if (this.started) {
            this.manager.unregister(this.poolId);
            this.ads.clear();
            this.started = false;
        }
    }

    private AdObject removeFirst() {
        return (AdObject) this.ads.remove(0);
    }

    // Keeps only the 10 newest ads.
    private void trimToLimit() {
        // Example: an 11th ad pushes the oldest, now at index 10, off the end.
        while (this.ads.size() > 10) {
            List list = this.ads;
            list.remove(list.size() - 1);
        }
    }

    private void addAd(AdObject ad) {
        // Inserting at the front keeps index 0 as the newest ad, which getAdCache takes.
        this.ads.add(0, ad);
        trimToLimit();
    }

    @Override
    public AdObject getAdCache() {
        // Must run on the UI thread; an empty list gives null.
        ThreadUtils.assertOnUiThread();
        return this.ads.isEmpty() ? null : removeFirst();
    }

    @Override
    public void release() {
        // isValid() is true once an ad has expired, so an ad is removed if it has expired or if
        // isVideoAd() is false.
        Iterator<AdObject> itor = this.ads.iterator();
        while (itor.hasNext()) {
            AdObject ad = (AdObject) itor.next();
            if (ad.isValid() || !ad.isVideoAd()) {
                itor.remove();
            }
        }
    }

    @Override
    public int getCount() {
        return this.ads.size();
    }

    @Override
    public String getKey() {
        return this.name;
    }

    @Override
    public void onEvent(AdEventBus.AdEvent response) {
        // The limits are set on the event before it is wrapped. After each addition, the titles of
        // all held ads are logged.
        response.setLimits(this.exposeLimit, this.clickLimit);
        addAd(new FeedAd(response));
        logAds();
    }

    private void logAds() {
        AdLog.d("FeedSourcePool", "logStack: ");
        for (AdObject ad : this.ads) {
            AdLog.d("FeedSourcePool", "          " + ad.getTitle());
        }
    }

    public class FeedAd implements AdObject {
        private AdEventBus.AdEvent response;

        public FeedAd(AdEventBus.AdEvent response) {
            this.response = response;
        }

        /**
         * True once the ad's age in whole seconds reaches its lifetime. Example: lifetime 2700 and
         * an age of 2700500 ms give 2700, so it returns true; a lifetime of -1 never expires.
         */
        @Override
        public boolean isValid() {
            if (getLifetime() <= 0 || (SystemClock.elapsedRealtime() - this.response.getLoadTime()) / 1000 < getLifetime()) {
                return false;
            }
            return true;
        }

        /**
         * Same rule as PooledAd.getLifetime, but in seconds: the smaller of two positive values,
         * otherwise the one positive value, otherwise -1.
         */
        long getLifetime() {
            long lifetime = this.response.getExpireTime();
            if (FeedSourcePool.this.expireTime <= 0 || lifetime <= 0) {
                if (lifetime > 0) {
                    return lifetime;
                }
                if (FeedSourcePool.this.expireTime > 0) {
                    return FeedSourcePool.this.expireTime;
                }
                return -1;
            }
            return Math.min(FeedSourcePool.this.expireTime, lifetime);
        }

        @Override
        public boolean isVideoAd() {
            return this.response.isVideoAd();
        }

        @Override
        public String getTitle() {
            return this.response.getTitle();
        }

        @Override
        public String getDescription() {
            // Returns the image's URL, or null when there is no image.
            if (this.response.getImage() != null) {
                return this.response.getImage().url;
            }
            return null;
        }

        @Override
        public ImageInfo getImage() {
            return this.response.getImage();
        }

        @Override
        public ImageInfo[] getImages() {
            return this.response.getImages();
        }

        @Override
        public String getIconUrl() {
            return this.response.getIconUrl();
        }

        @Override
        public String getActionText() {
            return this.response.getActionText();
        }

        @Override
        public String getSource() {
            return this.response.getSource();
        }

        @Override
        public View getAdView() {
            // Feed ads supply no view of their own.
            return null;
        }

        @Override
        public AdStyle getAdStyle() {
            return this.response.getStyle();
        }

        @Override
        public AdPlatform getPlatform() {
            return this.response.getPlatform();
        }

        @Override
        public void reportExposure(View view, String subtype, AdStatsEvent.AdLocation placement) {
            registerView(view, null, subtype, placement);
        }

        @Override
        public void registerView(View adView, final ClickListener clickListener, String subtype, AdStatsEvent.AdLocation placement) {
            // The click listener is adapted so it receives this FeedAd instead of the raw event.
            this.response.registerView(adView, clickListener == null ? null : new AdEventBus.AdEvent.Callback() {
                @Override
                public void onClick(AdEventBus.AdEvent responses, String clickUrl) {
                    clickListener.onClick(FeedAd.this, clickUrl);
                }
            }, subtype, placement);
        }

        @Override
        public void bindDownloadView(View downloadView, String subtype, AdStatsEvent.AdLocation placement) {
            this.response.bindDownloadView(downloadView, subtype, placement);
        }

        /**
         * destroy, pauseVideo and setAdListener do nothing for feed ads.
         */
        @Override
        public void destroy() {
        }

        @Override
        public void pauseVideo() {
        }

        @Override
        public void setAdListener(AdListener listener) {
        }
    }
}
