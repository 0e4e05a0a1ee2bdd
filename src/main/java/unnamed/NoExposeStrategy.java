/*
 * Strategy that stays ready until the first ad exposure event, then disables itself across
 * restarts. start reads the toutiao_expose flag from the same preference file that NoClickStrategy
 * uses and, if the flag is unset, subscribes to AdExposureEvent. The first event records the flag,
 * which makes isReady false now and on every later start.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.EditorUtils;
import com.opera.android.utilities.SystemUtil;

public class NoExposeStrategy implements AdStrategy {
    public static final String STRATEGY_NAME = "toutiao_ad_no_expose";
    private static final String AD_POOL_STRATEGY_FILE = "ad_pool_strategy";
    private static final String KEY_EXPOSE = "toutiao_expose";
    private ExposeEventListener exposeListener;

    private boolean exposeDisabled;
    private boolean started = false;

    @Override
    public void start() {
        if (started) {
            return;
        }

        SharedPreferences preferences = SystemUtil.getContext().getSharedPreferences(AD_POOL_STRATEGY_FILE, Context.MODE_PRIVATE);
        // Defaults to false, so with no saved flag the strategy is ready and listening.
        exposeDisabled = preferences.getBoolean(KEY_EXPOSE, false);

        if (!exposeDisabled) {
            exposeListener = new ExposeEventListener();
            EventDispatcher.register(exposeListener);
        }
        started = true;
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }

        // Clears only the in-memory flag. A saved true still disables the strategy at the next
        // start.
        exposeDisabled = false;

        if (exposeListener != null) {
            EventDispatcher.unregister(exposeListener);
            exposeListener = null;
        }
        started = false;
    }

    @Override
    public boolean isReady() {
        return !exposeDisabled;
    }

    private void disableExpose() {
        // Exposures after the first are ignored while the listener is registered, so the flag is
        // saved once.
        if (!exposeDisabled) {
            exposeDisabled = true;
            SharedPreferences preferences = SystemUtil.getContext().getSharedPreferences(AD_POOL_STRATEGY_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(KEY_EXPOSE, exposeDisabled);
            EditorUtils.apply(editor);
        }
    }

    @Override
    public String getName() {
        return STRATEGY_NAME;
    }

    public class ExposeEventListener {

        @Subscribe
        public void onEvent(AdExposureEvent event) {
            disableExpose();
        }
    }
}
