/*
 * Base for a single ad source that shows into a container and reports through AdViewCallback. A
 * subclass starts a load in show, arms a main-thread timeout with postTimeout, and calls
 * cancelTimeout when the load settles. If the timer fires first, the callback gets onTimeout and
 * dismiss detaches the pending load. AdItem is the loaded ad passed to onLoaded, and its identity
 * comes from its key.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AdView {
    /**
     * Bound to the main looper, so timeout runnables run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public abstract void show(Activity activity, final ViewGroup adContainer, TextView abadLabel, int priority, AdView.AdViewCallback callback);

    public abstract int getType();

    protected abstract void dismiss();

    void postTimeout(int timeout, final String source, final AdView.AdViewCallback callback) {
        // Any timeout already pending is cleared first, so only one is armed at a time. Because
        // 300 ms is added, a timeout of 3000 fires after 3300 ms.
        cancelTimeout();
        handler.postDelayed(new Runnable() {
            public void run() {
                callback.onTimeout();
                dismiss();
            }
        }, timeout + 300);
    }

    void cancelTimeout() {
        final Handler handler = this.handler;
        // Removes every pending runnable on this view's own handler, which holds only the timeouts
        // posted here.
        handler.removeCallbacksAndMessages(null);
    }

    public interface AdViewCallback {
        void onShown();

        void onLoaded(AdItem item);

        void onTimeout();
    }

    public static abstract class AdItem {
        private String title;
        private long loadTime;

        AdItem(String title) {
            this.title = title;
            this.loadTime = SystemClock.elapsedRealtime();
        }

        public abstract AdVendor getVendor();

        public enum AdVendor {
            UNKNOWN,
            GDT_SPLASH,
            TOUTIAO_SPLASH,
            BXB_SPLASH
        }

        public String getTitle() {
            return title;
        }

        public View getView() {
            return null;
        }

        public abstract Object getKey();

        public abstract void onShow(View adView, String channel, AdStatsEvent.AdLocation adLocation);

        public abstract void onClick(View adView, ClickCallback callback, String channel, AdStatsEvent.AdLocation adLocation);

        public int getPriority() {
            return -1;
        }

        public int hashCode() {
            return this.getKey().hashCode();
        }

        /**
         * Two items are equal when their keys are equal. Against an object that is not an AdItem,
         * this falls back to identity. hashCode likewise needs a non-null key.
         */
        public boolean equals(Object obj) {
            if (obj instanceof AdItem) {
                return this.getKey().equals(((AdItem) obj).getKey());
            }
            return super.equals(obj);
        }

        public interface ClickCallback {
            void onRedirect(AdItem item, String url);
        }
    }
}
