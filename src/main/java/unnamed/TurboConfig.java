/*
 * Holds process-wide turbo and ad-block settings in static fields, filled by parseConfig from a
 * JSON string and read through static getters. Each parseConfig call reads every key. Most absent
 * keys reset to defaults instead of keeping the prior value, while absent ad-block rules keep the
 * previous rules. Changes to turbo disabling, the TCP user timeout, the directed hosts and the
 * four ad-block pause and pass strings are reported to the listener, one call per changed key. The
 * other values change silently.
 */
package unnamed;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.opera.android.utilities.DeviceInfoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TurboConfig {
    private static TurboConfig instance;

    /**
     * -1 means unset, in which case getInterval returns one day.
     */
    private static long interval = -1L;
    private static boolean disableTurbo = false;
    private static String directedHosts = "";
    private static String adblockConfig = null;
    private static long adblockInterval = -1L;
    /**
     * Set to -1 whenever the config omits the key.
     */
    private static int tcpUserTimeout = -1;
    /**
     * Per-connection timeouts for 2G, 3G and 4G, in that order, each 30000 until a config supplies
     * others.
     */
    private static int[] timeouts = new int[] {
            30 * 1000, 30 * 1000, 30 * 1000
    };

    /**
     * While true, parseConfig leaves the TCP user timeout, or the per-connection URL timeouts, as
     * they are.
     */
    private static boolean tcpTimeoutLocked = false;
    private static boolean urlTimeoutLocked = false;

    private static int adblockPauseDur = 60;
    private static String adblockPauseUrl = "";
    private static String adblockPauseRef = "";
    private static String adblockPassUrl = "";
    private static String adblockPassRef = "";

    /**
     * Single optional observer; notifyListener does nothing while it is null.
     */
    private ConfigListener listener = null;

    /**
     * Each constant's toString gives its JSON key in the config; for example, DISABLE_TURBO reads
     * "DisableTurbo".
     */
    public enum ConfigKey {
        INTERVAL("interval"),
        DISABLE_TURBO("DisableTurbo"),
        DIRECTED_HOSTS("DirectedHosts"),
        URL_REQUEST_TIEMOUT("UrlRequestTimeout"),

        TCP_USER_TIMEOUT("TurboTcpUserTimeout"),
        ADBLOCK_CONFIG("ADBlockRules"),
        ADBLOCK_INTERVAL("ADBlockInterval"),

        ADBLOCK_PAUSE_DUR("ADBlockPauseDur"),
        ADBLOCK_PAUSE_URL("ADBlockPauseURL"),
        ADBLOCK_PAUSE_REF("ADBlockPauseRef"),
        ADBLOCK_PASS_URL("ADBlockPassURL"),
        ADBLOCK_PASS_REF("ADBlockPassRef");

        private final String key;

        ConfigKey(String key) {
            this.key = key;
        }

        public static ConfigKey[] getAll() {
            return values().clone();
        }

        @Override
        public final String toString() {
            return key;
        }
    }

    public interface ConfigListener {
        void onConfigChanged(ConfigKey key);
    }

    /**
     * 2G, 3G and 4G map to slots 0, 1 and 2. Any other connection type gets 30000, whatever the
     * config says.
     */
    public static int getTimeout(DeviceInfoUtils.ConnectionType type) {
        switch (type) {
            case TYPE_2G:
                return timeouts[0];
            case TYPE_3G:
                return timeouts[1];
            case TYPE_4G:
                return timeouts[2];
            default:
                return 30 * 1000;
        }
    }

    /**
     * Positive values are multiplied by 60000, converting minutes to milliseconds, so 5 becomes
     * 300000. Zero and negative values pass through unchanged, and the interval getters then treat
     * them as unset and return DateUtils.DAY_IN_MILLIS.
     */
    private static long toMillis(long interval) {
        if (interval > 0) {
            interval = 60 * interval * 1000L;
        }

        return interval;
    }

    private TurboConfig() {
    }

    public static TurboConfig getInstance() {
        if (instance == null) {
            instance = new TurboConfig();
        }

        return instance;
    }

    /**
     * Skips empty entries and separates the rest with single spaces. For example, ["a", "", "b"]
     * gives "a b", and a null array gives an empty string.
     */
    private static String joinArray(JSONArray array) {
        String list = "";

        if (array == null) {
            return list;
        }

        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i);

            if (!TextUtils.isEmpty(value)) {
                if (list.length() > 0) {
                    list = list + " ";
                }

                list = list + value;
            }
        }

        return list;
    }

    private void notifyListener(ConfigKey key) {
        // The field is copied into a local so that the null check and the call use the same
        // reference.
        ConfigListener ref = listener;
        if (ref != null) {
            ref.onConfigChanged(key);
        }
    }

    /**
     * A null object, meaning the key is absent or not an object, leaves the previous timeouts. A
     * present object resets each missing or unparsable entry to 30000.
     */
    private static void parseTimeouts(JSONObject object) {
        if (object == null) {
            return;
        }

        timeouts[0] = object.optInt(DeviceInfoUtils.ConnectionType.TYPE_2G.getKey(), 30 * 1000);
        timeouts[1] = object.optInt(DeviceInfoUtils.ConnectionType.TYPE_3G.getKey(), 30 * 1000);
        timeouts[2] = object.optInt(DeviceInfoUtils.ConnectionType.TYPE_4G.getKey(), 30 * 1000);
    }

    public static long getInterval() {
        return interval > 0 ? interval : DateUtils.DAY_IN_MILLIS;
    }

    public static long getAdblockInterval() {
        return adblockInterval > 0 ? adblockInterval : DateUtils.DAY_IN_MILLIS;
    }

    public static String getAdblockPauseUrl() {
        return adblockPauseUrl;
    }

    public static String getAdblockPauseRef() {
        return adblockPauseRef;
    }

    public static String getAdblockPassUrl() {
        return adblockPassUrl;
    }

    public static String getAdblockPassRef() {
        return adblockPassRef;
    }

    public static boolean isDisableTurbo() {
        return disableTurbo;
    }

    public static String getAdblockConfig() {
        return adblockConfig;
    }

    public final void parseConfig(String config) {
        JSONObject object = null;

        try {
            // Invalid JSON returns at once with no field touched.
            object = new JSONObject(config);
        } catch (JSONException e) {
            return;
        }

        // Both intervals are overwritten on every call. When absent they become -1, and their
        // getters fall back to one day.
        interval = toMillis(object.optLong(ConfigKey.INTERVAL.toString(), -1));
        boolean disableTurboLocal = object.optBoolean(ConfigKey.DISABLE_TURBO.toString(), false);

        if (disableTurbo != disableTurboLocal) {
            disableTurbo = disableTurboLocal;
            notifyListener(ConfigKey.DISABLE_TURBO);
        }

        if (!tcpTimeoutLocked) {
            int tcpTimeout = object.optInt(ConfigKey.TCP_USER_TIMEOUT.toString(), -1);

            if (tcpUserTimeout != tcpTimeout) {
                tcpUserTimeout = tcpTimeout;
                notifyListener(ConfigKey.TCP_USER_TIMEOUT);
            }
        }

        if (!urlTimeoutLocked) {
            parseTimeouts(object.optJSONObject(ConfigKey.URL_REQUEST_TIEMOUT.toString()));
        }

        // Hosts are compared as the space-joined string, so reordering the array counts as a
        // change and notifies the listener.
        String directedHostsLocal = joinArray(object.optJSONArray(ConfigKey.DIRECTED_HOSTS.toString()));

        if (!TextUtils.equals(directedHosts, directedHostsLocal)) {
            directedHosts = directedHostsLocal;
            notifyListener(ConfigKey.DIRECTED_HOSTS);
        }

        // Only a present ADBlockRules value replaces the stored rules. Absence keeps the previous
        // rules, and no listener call is made either way.
        String adblockRules = object.optString(ConfigKey.ADBLOCK_CONFIG.toString(), null);
        if (adblockRules != null) {
            if (adblockConfig != adblockRules) {
                adblockConfig = adblockRules;
            }
        }

        adblockInterval = toMillis(object.optLong(ConfigKey.ADBLOCK_INTERVAL.toString(), -1));
        // Resets to 60 when absent, and the change is not reported.
        adblockPauseDur = object.optInt(ConfigKey.ADBLOCK_PAUSE_DUR.toString(), 60);

        // Each of the four ad-block strings resets to empty when absent. The listener is notified
        // only when the new text differs from the stored one.
        String tempStr = object.optString(ConfigKey.ADBLOCK_PAUSE_URL.toString(), "");
        if (!TextUtils.equals(adblockPauseUrl, tempStr)) {
            adblockPauseUrl = tempStr;
            notifyListener(ConfigKey.ADBLOCK_PAUSE_URL);
        }

        tempStr = object.optString(ConfigKey.ADBLOCK_PAUSE_REF.toString(), "");
        if (!TextUtils.equals(adblockPauseRef, tempStr)) {
            adblockPauseRef = tempStr;
            notifyListener(ConfigKey.ADBLOCK_PAUSE_REF);
        }

        tempStr = object.optString(ConfigKey.ADBLOCK_PASS_URL.toString(), "");
        if (!TextUtils.equals(adblockPassUrl, tempStr)) {
            adblockPassUrl = tempStr;
            notifyListener(ConfigKey.ADBLOCK_PASS_URL);
        }

        tempStr = object.optString(ConfigKey.ADBLOCK_PASS_REF.toString(), "");
        if (!TextUtils.equals(adblockPassRef, tempStr)) {
            adblockPassRef = tempStr;
            notifyListener(ConfigKey.ADBLOCK_PASS_REF);
        }
    }
}
