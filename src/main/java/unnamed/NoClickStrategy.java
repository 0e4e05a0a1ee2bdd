/*
 * Strategy that stays ready until the first ad click, then turns itself off for good by saving a
 * flag. start loads the flag from shared preferences and, if it is not set, subscribes a listener
 * to AdClickEvent. The first event sets and saves the flag. After that, isReady is false, and
 * later starts skip subscribing.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.EditorUtils;
import com.opera.android.utilities.SystemUtil;

public class NoClickStrategy implements AdStrategy {
    public static final String STRATEGY_NAME = "toutiao_ad_no_click";
    private static final String AD_POOL_STRATEGY_FILE = "ad_pool_strategy";
    private static final String KEY_CLICK = "toutiao_click";

    private ClickEventListener clickListener;
    private boolean clickDisabled;
    private boolean started = false;

    @Override
    public void start() {
        if (started) {
            return;
        }

        SharedPreferences preferences = SystemUtil.getContext().getSharedPreferences(AD_POOL_STRATEGY_FILE, Context.MODE_PRIVATE);
        // A missing key reads as false, so with no saved flag the strategy starts ready.
        clickDisabled = preferences.getBoolean(KEY_CLICK, false);

        if (!clickDisabled) {
            clickListener = new ClickEventListener();
            EventDispatcher.register(clickListener);
        }
        started = true;
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }

        // Only the in-memory flag is reset and the saved flag stays. isReady is true after stop
        // but false again after the next start.
        clickDisabled = false;

        if (clickListener != null) {
            EventDispatcher.unregister(clickListener);
            clickListener = null;
        }
        started = false;
    }

    @Override
    public boolean isReady() {
        return !clickDisabled;
    }

    private void disableClick() {
        // Repeated clicks do not rewrite the preference. The listener stays registered until stop.
        if (!clickDisabled) {
            clickDisabled = true;
            SharedPreferences preferences = SystemUtil.getContext().getSharedPreferences(AD_POOL_STRATEGY_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(KEY_CLICK, clickDisabled);
            EditorUtils.apply(editor);
        }
    }

    @Override
    public String getName() {
        return STRATEGY_NAME;
    }

    public class ClickEventListener {

        @Subscribe
        public void onEvent(AdClickEvent event) {
            disableClick();
        }
    }
}
