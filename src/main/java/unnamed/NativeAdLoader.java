/*
 * Holds a list of loaded native ads for subclasses to fill, and notifies registered listeners on
 * the UI thread when the list changes. Subclasses implement loadAds and call setAds, which
 * releases the previous ads before swapping in the new list. NativeAd is the base for each ad: it
 * keeps image URLs, load time and size, derives style and content presence from them, and counts
 * shows and clicks against optional limits. Equality and hashing of ads go through getKey().
 */
package unnamed;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.opera.base.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class NativeAdLoader {

    /**
     * False both before any setAds call and for an empty list.
     */
    public boolean hasAds() {
        if (ads == null) {
            return false;
        }
        return !ads.isEmpty();
    }

    public List<NativeAd> getAds() {
        return ads;
    }

    /**
     * Every ad in the old list is released before the swap, so holders of the old list must stop
     * using those ads; listeners are then told through notifyChanged.
     */
    protected void setAds(List<NativeAd> ads) {
        if (this.ads != null) {
            for (NativeAd nativeAd : this.ads) {
                nativeAd.release();
            }
        }
        this.ads = ads;
        notifyChanged();
    }

    public abstract int getAdCount();

    protected List<NativeAd> ads;

    public abstract void loadAds(Activity activity, int count);

    public static abstract class NativeAd {
        private String iconUrl;
        private String bigImageUrl;
        private String[] imageUrls;
        private int showCount;
        private int clickCount;
        private int showLimit;
        private int clickLimit;
        private long loadTime;

        NativeAd() {
        }

        /**
         * The load time comes from elapsedRealtime, so wall-clock changes do not affect it; the
         * no-argument constructor leaves it at 0.
         */
        NativeAd(String iconUrl, String bigImageUrl, String[] imageUrls, AdSize size) {
            this.iconUrl = iconUrl;
            this.bigImageUrl = bigImageUrl;
            this.imageUrls = imageUrls;
            this.loadTime = SystemClock.elapsedRealtime();
            this.size = size;
        }
        public String getIconUrl() {
            return iconUrl;
        }

        public String getBigImageUrl() {
            return bigImageUrl;
        }

        public String[] getImageUrls() {
            return imageUrls;
        }

        public abstract void bindView(View view, AdClickListener listener, String keyViewName, AdStatsEvent.AdLocation location);
        public abstract void bindDownloadView(View btn, String keyViewName, AdStatsEvent.AdLocation location);

        public abstract String getVideoUrl();
        public abstract AdPlatform getPlatform();
        public abstract String getAdId();
        public abstract String getClickUrl();
        public abstract String getDescription();

        public abstract Object getKey();

        /**
         * 广告是否有内容
         */
        public boolean hasContent() {
            // An ad with its own view counts as having content even with no URLs; otherwise a big
            // image, an icon, a non-empty image array or a video URL is enough.
            if (getAdView() != null) {
                return true;
            }
            return !(TextUtils.isEmpty(bigImageUrl)
                    && TextUtils.isEmpty(iconUrl)
                    && (imageUrls == null || imageUrls.length <= 0)
                    && TextUtils.isEmpty(getVideoUrl()));
        }

        /**
         * 获得广告样式
         */
        public AdStyle getStyle() {
            // Checks run in priority order, so an ad with both three images and a big image is
            // THREE_IMG; the result is null when nothing matches.
            if (imageUrls != null && imageUrls.length > 0) {
                return AdStyle.THREE_IMG;
            } else if (!TextUtils.isEmpty(bigImageUrl)) {
                return AdStyle.BIG_IMG;
            } else if (!TextUtils.isEmpty(iconUrl)) {
                return AdStyle.ICON;
            } else if (!TextUtils.isEmpty(getVideoUrl())) {
                return AdStyle.VIDEO;
            } else if (getAdView() != null) {
                return AdStyle.AD_VIEW;
            }
            return null;
        }

        public abstract long getExpireTime();

        public abstract void release();

        public void destroy() {
            release();
        }

        public void pauseVideo() {
        }

        public View getAdView() {
            return null;
        }

        @Override
        public int hashCode() {
            // getKey() must be non-null and stable, since both hashing and equals call it.
            return getKey().hashCode();
        }

        @Override
        public boolean equals(Object other) {
            // Two NativeAd instances are equal when their keys are equal, even across subclasses;
            // objects that are not NativeAd fall back to identity.
            if (other instanceof NativeAd) {
                return getKey().equals(((NativeAd) other).getKey());
            } else {
                return super.equals(other);
            }
        }

        public long getLoadTime() {
            return loadTime;
        }

        private AdSize size;

        public AdSize getSize() {
            return size;
        }

        public static class AdSize {
            public final int width;
            public final int height;

            public AdSize(int width, int height) {
                this.width = width;
                this.height = height;
            }
        }

        public enum AdPlatform {
            UNKNOWN,
            BAIDU,
            AdView,
            TOUTIAO,
            UC,
            GDT,
            TOUTIAO_SDK,
            YOUKU,
            SOGOU_SDK,
            MOB_GDT,
            FL_UC,
            KUAISHOU_SDK
        }

        public enum AdStyle {
            ICON,           // 小图左图右文
            BIG_IMG,        // 大图单图
            THREE_IMG,      // 三张图
            AS_NEWS,        // 模拟新闻
            VIDEO,          // 视频
            BIG_ICON,        // 大icon
            AD_VIEW,        // AdView
        }

        public abstract void onAdExposed();

        public abstract void onAdClicked2();

        public interface AdClickListener {
            void onAdClick(NativeAd nativeAd, String keyViewName);
        }

        public void setLimits(int showLimit, int clickLimit) {
            this.showLimit = showLimit;
            this.clickLimit = clickLimit;
        }

        protected boolean checkShowLimit() {
            // A limit of zero or less means unlimited and leaves the counter untouched. With
            // showLimit 2, the first two calls return true and the third returns false; the
            // counter goes up on every call, including refused ones.
            if (showLimit <= 0) {
                return true;
            }
            return showCount++ >= showLimit? false : true;
        }

        protected boolean checkClickLimit() {
            // Same rule as checkShowLimit, applied to clicks.
            if (clickLimit <= 0) {
                return true;
            }
            return clickCount++ >= clickLimit? false : true;
        }
    }

    private List<AdLoaderListener> listeners;

    /**
     * The list is created lazily, and a listener already present by equals is not added twice.
     */
    public void addListener(AdLoaderListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AdLoaderListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    void notifyChanged() {
        // Null here means no listener has ever been added, so nothing is posted.
        if (listeners == null) {
            return;
        }
        // Listeners are called from a Runnable given to ThreadUtils.postOnUiThread; the list is
        // read when that Runnable runs, not when notifyChanged is called.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listeners != null) {
                    for (Iterator<AdLoaderListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                        AdLoaderListener listener = iterator.next();
                        listener.onChanged();
                    }
                }
            }
        });
    }

    void notifyRefreshed() {
        // Follows the same posting rule as notifyChanged but calls onRefreshed instead.
        if (listeners == null) {
            return;
        }
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listeners != null) {
                    for (Iterator<AdLoaderListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                        AdLoaderListener listener = iterator.next();
                        listener.onRefreshed();
                    }
                }
            }
        });
    }

    public interface AdLoaderListener {
        void onChanged();

        void onRefreshed();
    }
}
