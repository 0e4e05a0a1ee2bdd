/*
 * Wraps one AdView as a pool with an id and limits read from a SourceConfig. show first makes sure
 * the ad SDK for the view's type is set up, then passes the request straight to the view. If an
 * exception is thrown, it is logged and swallowed, so the callback may never be called.
 */
package unnamed;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.OpLog;

public class ConfiguredPool implements AdPoolSource2 {
    private final String name;
    private final AdView pool;
    private final long protectMillis;
    private final long expireMillis;
    private final int requestLimit;
    private final int showLimit;
    private final int retryLimit;
    private final int fetchTimeout;

    /**
     * The constructor below treats the two times as seconds. The limit getters return -1 unless a
     * subclass overrides them.
     */
    public abstract static class SourceConfig {
        @Expose
        @SerializedName("fetch_protect_time")
        long fetchProtectTime;

        @Expose
        @SerializedName("default_expire_time")
        long defaultExpireTime;

        long getFetchProtectTime() {
            return fetchProtectTime;
        }

        long getDefaultExpireTime() {
            return defaultExpireTime;
        }

        public int getFetchTimeout() {
            return -1;
        }

        public int getRetryLimit() {
            return -1;
        }

        public int getShowLimit() {
            return -1;
        }

        public int getRequestLimit() {
            return -1;
        }
    }

    public ConfiguredPool(AdView pool, String name, SourceConfig param) {
        this.name = name;
        this.pool = pool;
        // Values of zero or below fall back to defaults of 30 s protection and 2700 s expiry. An
        // unset expiry therefore becomes 2,700,000 ms.
        long protectSeconds = param.getFetchProtectTime() > 0 ? param.getFetchProtectTime() : 30;
        this.protectMillis = protectSeconds * 1000;
        long expireSeconds = param.getDefaultExpireTime() > 0 ? param.getDefaultExpireTime() : 2700;
        this.expireMillis = expireSeconds * 1000;
        // Limits are copied as given, so a -1 from the base config passes through unchanged.
        this.requestLimit = param.getRequestLimit();
        this.showLimit = param.getShowLimit();
        this.retryLimit = param.getRetryLimit();
        this.fetchTimeout = param.getFetchTimeout();
    }

    @Override
    public void show(final Activity activity, final ViewGroup adContainer, TextView textView, final int priority, AdView.AdViewCallback callback) {
        try {
            // make sure the SDK behind this view type is initialized before requesting
            AdSdkInitializer.forType(pool.getType()).initialize();
            // Type codes outside 5 to 7 get the base initializer, whose initialize does nothing.
            // The SplashAdView type 1 is one such code.
            pool.show(activity, adContainer, textView, priority, callback);
        } catch (Exception e) {
            OpLog.error("SyncAutoFetchSourcePool", "Error when requestAD", e);
        }
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public int getRequestLimit() {
        return requestLimit;
    }

    @Override
    public int getShowLimit() {
        return showLimit;
    }

    @Override
    public int getRetryLimit() {
        return retryLimit;
    }

    @Override
    public int getFetchTimeout() {
        return fetchTimeout;
    }
}
