package unnamed;

import android.content.Context;
import android.content.Intent;

import com.opera.android.pushsdk.MiPushService;
import com.opera.android.pushsdk.PushManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;

/**
 * Starts the statistics and the push channel that the settings choose, in the main process.
 */
public class AnalyticsPushInitializer {
    /** The push type setting that selects the Xiaomi push channel; others use the own one. */
    public static final int PUSH_TYPE_MIPUSH = 1;

    private static final AnalyticsPushInitializer instance = new AnalyticsPushInitializer();

    public static AnalyticsPushInitializer getInstance() {
        return instance;
    }

    public void initAnalytics() {
        Context context = SystemUtil.getApplicationContext();
        EventLogger.init(context);
        DrarinoStatsReporter.getInstance2().start2();
    }

    public void initPush() {
        Context context = SystemUtil.getApplicationContext();
        if (SettingsManager.getInstance().getPushType() == PUSH_TYPE_MIPUSH) {
            MiPushManager.init(context);
            SystemUtil.startService(context, new Intent(context, MiPushService.class));
        } else {
            PushManager.getInstance().syncPush();
        }
    }
}
