package unnamed;

import android.text.format.DateUtils;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

/**
 * Has the turbo configuration checked for an update (ConfigManager) at most once a day while the
 * network is up. While disabled, checkAndStart does nothing; onTrigger checks at once.
 */
public final class NetworkDailyTrigger {
    private static NetworkDailyTrigger instance;

    private boolean disabled;
    private long lastTriggerTime;

    public static synchronized NetworkDailyTrigger getInstance() {
        if (instance == null) {
            instance = new NetworkDailyTrigger();
        }
        return instance;
    }

    private NetworkDailyTrigger() {
    }

    public synchronized void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public synchronized void checkAndStart() {
        if (disabled || System.currentTimeMillis() - lastTriggerTime < DateUtils.DAY_IN_MILLIS) {
            return;
        }
        onTrigger();
    }

    public synchronized void onTrigger() {
        if (!DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
            return;
        }
        lastTriggerTime = System.currentTimeMillis();
        ConfigManager.getInstance().checkUpdate(SystemUtil.getContext());
    }
}
