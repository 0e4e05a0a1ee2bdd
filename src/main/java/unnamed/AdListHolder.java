/*
 * Holds a replaceable list of ads and tells registered listeners, on the UI thread, when that list
 * changes or is released. Subclasses implement requestAds and getAdCount and pass their results to
 * setAds. setAds destroys every item of the previous list, swaps in the new one and posts a change
 * notice. AdItem is the base for a single ad: it keeps the shared display data and derives
 * validity and style from which of those fields are set. It also counts shows and clicks against
 * optional limits, and takes its identity for equals and hashCode from the subclass key.
 */
package unnamed;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.opera.base.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdStatsEvent.Placement;

public abstract class AdListHolder {

    /**
     * Null until the first setAds call. Null and an empty list both count as having no ads in
     * hasAds.
     */
    protected List<AdItem> ads;
    /**
     * Created on the first addListener. If nothing ever registers it stays null, and both notify
     * methods then return without posting anything.
     */
    private List<AdDataListener> listeners;

    public boolean hasAds() {
        if (ads == null) {
            return false;
        }
        return !ads.isEmpty();
    }

    /**
     * Returns the field itself, so a caller holding the result keeps the old list after a later
     * setAds replaces it.
     */
    public List<AdItem> getAds() {
        return ads;
    }

    public abstract int getAdCount();

    /**
     * Destroys each item of the old list before the swap, so an AdItem still held elsewhere from
     * that list is already torn down. Listeners are notified even when the new list is null.
     */
    protected void setAds(List<AdItem> ads) {
        if (this.ads != null) {
            for (AdItem item : this.ads) {
                item.destroy();
            }
        }
        this.ads = ads;
        notifyChanged();
    }

    /**
     * A listener already present (by equals) is not added again, so it gets one callback per
     * change and a single removeListener detaches it.
     */
    public void addListener(AdDataListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AdDataListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * The first null check avoids posting a task when nobody listens. The listeners are read again
     * inside the task, so those registered when it runs on the UI thread are called, not those
     * present at posting time.
     */
    void notifyChanged() {
        if (listeners == null) {
            return;
        }
        ThreadUtils.postOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listeners != null) {
                    for (AdDataListener listener : listeners) {
                        listener.onDataChanged();
                    }
                }
            }
        });
    }

    /**
     * Uses the same posting pattern as notifyChanged but calls onDataReleased. No method in this
     * class calls it, so subclasses decide when it fires.
     */
    void notifyReleased() {
        if (listeners == null) {
            return;
        }
        ThreadUtils.postOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listeners != null) {
                    for (AdDataListener listener : listeners) {
                        listener.onDataReleased();
                    }
                }

            }
        });
    }

    public abstract void requestAds(Activity activity, int maxRequestCount);

    /**
     * Both callbacks arrive later through ThreadUtils.postOnUiThread, never synchronously inside
     * setAds.
     */
    public interface AdDataListener {
        void onDataChanged();

        void onDataReleased();
    }

    /**
     * The four-argument constructor fills the display fields and stamps loadTime. The no-argument
     * constructor leaves the strings, array and size null and loadTime at zero.
     */
    public static abstract class AdItem {
        /**
         * Show and click counters with their limits. A limit of zero or less, the default until
         * setLimits, means unlimited.
         */
        private int clickCount;
        private int showLimit;
        private int clickLimit;
        private int showCount;
        private String title;
        private String imageUrl;
        private String[] imageUrls;
        /**
         * Taken from SystemClock.elapsedRealtime, so it is milliseconds since boot and only
         * comparable with other elapsedRealtime values.
         */
        private long loadTime;
        private AdSize size;

        public interface AdActionListener {

            void onAction(AdItem data, String trackingUrl);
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
            ICON,
            BIG_IMG,
            THREE_IMG,
            AS_NEWS,
            VIDEO,
            BIG_ICON,
            AD_VIEW
        }

        public static class AdSize {
            public final int width;
            public final int height;

            public AdSize(int width, int height) {
                this.width = width;
                this.height = height;
            }
        }

        AdItem() {
        }

        AdItem(String title, String imageUrl, String[] imageUrls, AdSize size) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.imageUrls = imageUrls;
            this.loadTime = SystemClock.elapsedRealtime();
            this.size = size;
        }

        public abstract void onClicked();

        public abstract void onClosed();

        public String getTitle() {
            return title;
        }

        public abstract String getSource();

        public abstract String getDescription();

        public abstract String getButtonText();

        public String getImageUrl() {
            return imageUrl;
        }

        public String[] getImageUrls() {
            return imageUrls;
        }

        public abstract String getVideoUrl();

        /**
         * Null by default. An override that returns a view affects both isValid and getStyle.
         */
        public View getAdView() {
            return null;
        }

        /**
         * Invalid only when all five content sources are missing: no ad view, empty image URL,
         * empty title, null or empty image array, and empty video URL. An item with just a title
         * is valid.
         */
        public boolean isValid() {
            return getAdView() == null
                    && TextUtils.isEmpty(imageUrl)
                    && TextUtils.isEmpty(title)
                    && (null == imageUrls || imageUrls.length <= 0)
                    && TextUtils.isEmpty(getVideoUrl()) ? false : true;
        }

        public abstract long getValidTime();

        public abstract AdPlatform getPlatform();

        /**
         * Checks the fields in fixed priority: image array, then single image, then title, then
         * video URL, then ad view. So a title plus an image URL gives BIG_IMG, and a title plus a
         * video URL gives ICON. Null is returned exactly when isValid is false.
         */
        public AdStyle getStyle() {
            if (imageUrls != null && imageUrls.length > 0) {
                return AdStyle.THREE_IMG;
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                return AdStyle.BIG_IMG;
            }
            if (!TextUtils.isEmpty(title)) {
                return AdStyle.ICON;
            }
            if (!TextUtils.isEmpty(getVideoUrl())) {
                return AdStyle.VIDEO;
            }
            if (getAdView() != null) {
                return AdStyle.AD_VIEW;
            }
            return null;
        }

        /**
         * Identity comes from getKey, so getKey must not return null or this throws.
         */
        @Override
        public int hashCode() {
            return getKey().hashCode();
        }

        /**
         * Two items with equal keys are equal even if they are different objects or subclasses. A
         * non-AdItem argument falls back to identity comparison.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof AdItem) {
                return getKey().equals(((AdItem) o).getKey());
            }
            return super.equals(o);
        }

        public long getLoadTime() {
            return loadTime;
        }

        public AdSize getSize() {
            return size;
        }

        public void setLimits(int showLimit, int clickLimit) {
            this.showLimit = showLimit;
            this.clickLimit = clickLimit;
        }

        /**
         * Returns true without counting when showLimit is zero or less. Otherwise every call
         * increments showCount, even past the limit: with a limit of 2, calls return true, true,
         * false, false.
         */
        protected boolean checkShowLimit() {
            if (showLimit <= 0) {
                return true;
            }
            return showCount++ < showLimit;
        }

        /**
         * Same scheme as checkShowLimit, applied to clicks.
         */
        protected boolean checkClickLimit() {
            if (clickLimit <= 0) {
                return true;
            }
            return clickCount++ < clickLimit;
        }

        public abstract void bindAdView(View adView, AdActionListener listener, String token, Placement placement);

        public abstract void bindView(View adView, String tokenw, Placement placement);

        public abstract Object getKey();

        public abstract void destroy();
    }
}
