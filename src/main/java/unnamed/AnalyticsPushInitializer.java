package unnamed;

import android.content.Context;

import com.opera.android.utilities.SystemUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Starts the analytics and push SDKs in the processes that PushManager.init picks (the main one
 * and the channel one).
 */
public class AnalyticsPushInitializer {
    private static final AnalyticsPushInitializer instance = new AnalyticsPushInitializer();

    public static AnalyticsPushInitializer getInstance() {
        return instance;
    }

    public void initAnalytics() {
        MobclickAgent.updateOnlineConfig(SystemUtil.getApplicationContext());
    }

    public void initPush() {
        Context context = SystemUtil.getApplicationContext();
        PushAgent.getInstance(context).onAppStart();
    }
}
