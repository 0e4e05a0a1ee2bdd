/*
 * Contract for any ad pool, whether it is backed by one ad view or built from other pools. show
 * renders into a container and reports through the callback, and the getters expose the configured
 * limits.
 */
package unnamed;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

public interface AdPoolSource2 {

    enum AdSourceType {
        UNKNOWN,
        TOUTIAO_SPLASH,
        BXB_SPLASH,
        GDT_SPLASH,
    }

    void show(Activity activity, ViewGroup adContainer, TextView textView, int priority, AdView.AdViewCallback callback);

    int getFetchTimeout();
    int getRequestLimit();
    int getRetryLimit();
    int getShowLimit();
    String getId();
}
