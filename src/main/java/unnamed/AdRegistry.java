/*
 * Keeps one process-wide map from placement id to a ListenerAttacher and forwards loaded AdData
 * objects to the attacher registered for that id. Callers register an attacher per seat, then push
 * data through attachListener or attachListeners. Data for an id with no attacher is dropped.
 * AdData carries optional show and click limits plus abstract accessors for the ad content.
 */
package unnamed;

import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AdMeta.AdType;
import unnamed.AdMeta.ImageInfo;
import unnamed.AdMeta.Provider;
import unnamed.AdStatsEvent.Placement;

public class AdRegistry {

    /**
     * Lazy singleton using double-checked locking. The volatile field publishes the fully built
     * instance to other threads, and the lock is taken on the AdLoaderFactory class.
     */
    private static volatile AdRegistry instance;
    private Map<String, ListenerAttacher> sources = new HashMap<>();

    public static AdRegistry getInstance() {
        if (instance == null) {
            synchronized (AdLoaderFactory.class) {
                if (instance == null) {
                    instance = new AdRegistry();
                }
            }
        }
        return instance;
    }

    private AdRegistry() {
    }

    /**
     * Calls onLoaded synchronously on the caller's thread. Ids without a registered attacher are
     * silently skipped.
     */
    public void attachListener(String placeId, AdData data) {
        if (sources.containsKey(placeId)) {
            sources.get(placeId).onLoaded(data);
        }
    }

    /**
     * Forwards the items in list order. A null list throws NullPointerException.
     */
    public void attachListeners(String placeId, List<? extends AdData> datas) {
        for (AdData data : datas) {
            attachListener(placeId, data);
        }
    }

    /**
     * The first registration for a seat wins. A later register for the same seat is ignored until
     * unregister removes the entry.
     */
    public void register(String seat, ListenerAttacher source) {
        if (!sources.containsKey(seat)) {
            sources.put(seat, source);
        }
    }

    public void unregister(String seat) {
        if (sources.containsKey(seat)) {
            sources.remove(seat);
        }
    }

    public static abstract class AdData {
        private int showLimit;
        private int clickLimit;
        private int showCount;
        private int clickCount;

        public interface AdActionListener {
            void onAction(AdData data, String trackingUrl);
        }

        public void setLimits(int showLimit, int clickLimit) {
            this.showLimit = showLimit;
            this.clickLimit = clickLimit;
        }

        /**
         * A limit of zero or less means unlimited. Otherwise each call counts, so with showLimit 1
         * the first call returns true and every later one false.
         */
        protected boolean checkShowLimit() {
            if (showLimit <= 0) {
                return true;
            }
            return showCount++ < showLimit;
        }

        protected boolean checkClickLimit() {
            if (clickLimit <= 0) {
                return true;
            }
            return clickCount++ < clickLimit;
        }

        public abstract String getTitle();

        public abstract void bindAdView(View adView, AdActionListener listener, String token, Placement placement);

        public abstract void bindView(View adView, String tokenw, Placement placement);

        public abstract String getImageUrl();

        public abstract long getLoadTime();

        public abstract long getExpireTime();

        public abstract ImageInfo getStyle();

        public abstract ImageInfo[] getTypes();

        public abstract String getDesc();

        public abstract String getLink();

        public abstract boolean isValid();

        public abstract AdType getSource();

        public abstract Provider getLabel();
    }

    public interface ListenerAttacher {

        void onLoaded(AdData data);
    }
}
