package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.TextHttpResponseHandler;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

import org.apache.http.Header;

/**
 * Keeps the turbo configuration (TurboConfig) fresh: it is fetched from the server that the
 * command line's turbo-config-url switch names, at most once per TurboConfig interval, and
 * parsed; its ad-block rules are kept in the local db file that the turbo service loads. Without
 * the switch no check is made.
 */
public final class ConfigManager {
    private static ConfigManager instance;

    private long lastCheckTime;
    private boolean checking;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    private ConfigManager() {
    }

    /** The file that holds the ad-block rules of the last turbo configuration. */
    public static String getLocalDbPath() {
        return new File(SystemUtil.getContext().getFilesDir(), "turbo_adblock.db").getPath();
    }

    public synchronized void checkUpdate(Context context) {
        String url = CommandLine.getInstance().getString("turbo-config-url", null);
        long now = System.currentTimeMillis();
        if (url == null || checking || (lastCheckTime > 0 && now - lastCheckTime < TurboConfig.getInterval())) {
            return;
        }
        checking = true;
        HttpRequester.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                synchronized (ConfigManager.this) {
                    checking = false;
                    lastCheckTime = System.currentTimeMillis();
                }
                if (!TextUtils.isEmpty(responseString)) {
                    TurboConfig.getInstance().parseConfig(responseString);
                    String rules = TurboConfig.getAdblockConfig();
                    if (rules != null) {
                        FileUtils.writeText(rules, new File(getLocalDbPath()));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                synchronized (ConfigManager.this) {
                    checking = false;
                }
            }
        });
    }
}
