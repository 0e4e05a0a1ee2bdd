/*
 * Keeps one process-wide map from string keys to a single listener each, and hands AdEvent objects
 * to the listener registered under a key. AdEvent is the abstract ad model: subclasses supply the
 * ad data and view binding, while the base class counts shows and clicks against optional limits
 * set through setLimits. Callers register a listener, dispatch one event or a list, and unregister
 * when done. Events sent to a key with no listener are dropped without notice.
 */
package unnamed;

import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AdStatsEvent.AdLocation;

public class AdEventBus {

    public interface Listener {
        void onEvent(AdEvent event);
    }

    public static abstract class AdEvent {
        private int maxShows;
        private int maxClicks;
        private int shows;
        private int clicks;

        public void setLimits(int maxShows, int maxClicks) {
            this.maxShows = maxShows;
            this.maxClicks = maxClicks;
        }

        /**
         * A zero or negative maxShows means no limit. Otherwise the counter is read and then
         * incremented, so with maxShows 2 the first two calls return true and the third returns
         * false; the counter keeps rising on refused calls too.
         */
        protected boolean allowShow() {
            if (maxShows <= 0) {
                return true;
            }
            return shows++ >= maxShows ? false : true;
        }

        /**
         * Same rule as allowShow, applied to the click counter.
         */
        protected boolean allowClick() {
            if (maxClicks <= 0) {
                return true;
            }
            return clicks++ >= maxClicks ? false : true;
        }

        public abstract AdObject.AdPlatform getPlatform();
        public abstract AdObject.AdStyle getStyle();

        public abstract String getAdId();
        public abstract long getLoadTime();
        public abstract long getExpireTime();

        public abstract String getTitle();
        public abstract String getIconUrl();

        public abstract boolean isVideoAd();

        public abstract AdObject.ImageInfo getImage();
        public abstract AdObject.ImageInfo[] getImages();

        public abstract String getActionText();

        public abstract void registerView(View view, AdEvent.Callback callback, String category, AdLocation location);
        public abstract void reportExposure(View convertView, String category, AdLocation location);

        /**
         * Where the ad came from; null when the feed does not say.
         */
        public String getSource() {
            return null;
        }

        /**
         * Feed ads open a landing page and have no download button, so nothing is bound here.
         */
        public void bindDownloadView(View downloadView, String category, AdLocation location) {
        }

        public interface Callback {
            void onClick(AdEvent ad, String url);
        }
    }

    private static volatile AdEventBus instance;
    private Map<String, AdEventBus.Listener> listeners = new HashMap<>();

    /**
     * Double-checked lazy creation; it locks on AdPoolManager.class, the same monitor that
     * AdPoolManager.getInstance uses.
     */
    public static AdEventBus getInstance() {
        if (instance == null) {
            synchronized (AdPoolManager.class){
                if (instance == null) {
                    instance = new AdEventBus();
                }
            }
        }
        return instance;
    }

    private AdEventBus() {}

    public void dispatch(String key, AdEvent item) {
        if (listeners.containsKey(key)) {
            listeners.get(key).onEvent(item);
        }
    }

    public void dispatchAll(String key, List<? extends AdEvent> items) {
        for (AdEvent item: items) {
            dispatch(key, item);
        }
    }

    /**
     * The first listener for a key wins; a later register with the same key is ignored until
     * unregister removes the entry.
     */
    public void register(String key, Listener listener) {
        if (!listeners.containsKey(key)) {
            listeners.put(key, listener);
        }
    }

    public void unregister(String key) {
        if (listeners.containsKey(key)) {
            listeners.remove(key);
        }
    }
}
