/*
 * Starts the weather-and-search service with intent extras for the weather and clipboard search
 * settings, and prints any failure to start instead of throwing it. Both start paths return at
 * once when isEnabled is false, and as written it always is, so no intent is ever built.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.opera.android.ongoing.WeatherAndSearchService;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;

public class SearchServiceLauncher {
    private static Intent createIntent(Context context) {
        return new Intent(context, WeatherAndSearchService.class);
    }

    public static void start(Context context) {
        if (!isEnabled())
            return;
        Intent intent = createIntent(context);
        // Both flags are read from the current settings when the call is made.
        intent.putExtra("startWeatherSearch", SettingsManager.getInstance().isWeatherSearchEnabled());
        intent.putExtra("startClipboardSearch", SettingsManager.getInstance().isClipboardSearchEnabled());
        try {
            SystemUtil.startService(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the clipboard flag, leaving out the weather one.
     */
    public static void setClipboardSearch(Context context, boolean active) {
        startWithExtra(context, "startClipboardSearch", active);
    }


    private static void startWithExtra(Context context, String key, boolean value) {
        if (!isEnabled())
            return;
        Intent intent = createIntent(context);
        intent.putExtra(key, value);
        try {
            SystemUtil.startService(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the weather and search service may be started
     *
     * @return always false
     */
    public static boolean isEnabled() {
        return false;
    }

}
