package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.opera.android.pushsdk.MiPushService;
import com.opera.android.utilities.SystemUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the topics that MiPushService has subscribed to, one stored value per key, and whether
 * the push channel has registered so that topics can be updated.
 */
public class TopicManager {
    private static final String PREFS_NAME = "mipush_topics";
    private static TopicManager instance;

    /** Maps a subscribed topic back to the key that it was derived from. */
    public final Map<String, String> values = new HashMap<String, String>();
    private boolean started;

    public static synchronized TopicManager getInstance() {
        if (instance == null) {
            instance = new TopicManager();
        }
        return instance;
    }

    public static boolean isValidTopic(String topic) {
        return !TextUtils.isEmpty(topic);
    }

    public boolean isStarted() {
        return started;
    }

    /** Registration succeeded: topics may now be updated, starting right away. */
    public void onRegisterSuccess() {
        started = true;
        Context context = SystemUtil.getContext();
        Intent intent = new Intent(context, MiPushService.class);
        intent.setAction("com.opera.android.pushsdk.action.internal.START");
        SystemUtil.startService(context, intent);
    }

    /** The stored value for the key, or an empty string. */
    public String getTopicValue(String key) {
        return prefs().getString(key, "");
    }

    public void putTopicValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs() {
        return SystemUtil.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
