/*
 * Loads the ad configuration JSON once, preferring the pushed copy on disk and falling back to a
 * bundled asset, and keeps it for the life of the instance. While loading, it collects a
 * provider-to-app-id map from the "pools" and "synpools" arrays, and the package name decides
 * which id field is read. applyConfig hands both arrays to the pool classes, and getAppId answers
 * lookups from the collected map. The constructor also registers a listener that checks whether
 * newly pushed content parses.
 */
package unnamed;

import static com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType.AD_CONFIG;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AdConfigManager {
    /**
     * Set before any parsing, so loadConfig does its work at most once per instance, even when
     * parsing then fails.
     */
    private boolean initialized = false;
    /**
     * Maps provider name to app id and is filled by loadConfig; for a provider present in both
     * arrays the "synpools" value wins.
     */
    private Map<String,String> appIds = new HashMap<>();
    private JsonObject config = null;
    private Gson gson;

    private static volatile AdConfigManager instance;

    /**
     * Double-checked locking on the volatile field, so concurrent first callers share one
     * instance, and the constructor's config load runs when that instance is built.
     */
    public static AdConfigManager getInstance() {
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    instance = new AdConfigManager();
                }
            }
        }
        return instance;
    }

    public AdConfigManager() {
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        // The listener reports success exactly when parseConfig accepts the bytes, which are
        // decoded with the platform default charset.
        DrarinoPushedContentManager.getInstance().registerPushedContent(AD_CONFIG, new DrarinoPushedContentManager.Listener() {
            @Override
            public boolean onNewPushedContent(byte[] data) {
                boolean success = false;
                JsonObject config = parseConfig(new String(data));
                if (config != null && config.has("version")) {
                    String version = config.get("version").getAsString();
                }
                success = config != null;
                return success;
            }
        }, new DrarinoPushedContentManager.JsonPreprocessor());
        // Loading at construction means applyConfig and getVideoFeedConfig can use config from the
        // first call on.
        loadConfig();
    }

    /**
     * Expects config to be loaded; hands the "pools" array to AdPoolManager and "synpools" to
     * AdPoolRegistry with the shared Gson, then initializes KsAdManager with the app context.
     */
    public void applyConfig() {
        AdPoolManager.init(gson, config.getAsJsonArray("pools"));
        AdPoolRegistry.load(gson, config.getAsJsonArray("synpools"));
        KsAdManager.getInstance().init(SystemUtil.getContext());
    }

    private void loadConfig() {
        if (initialized) {
            return;
        }
        initialized = true;
        JsonObject newConfig = parseConfig(FileUtils.readFileAsString(
                DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(AD_CONFIG)));
        // An empty, unreadable or rejected pushed file falls through to the bundled copy at
        // preinstall/<type>/<config file name>.
        if (newConfig == null) {
            // 回退到预装的配置
            newConfig = parseConfig(readAsset(
                    "preinstall/" + AD_CONFIG + "/" + AD_CONFIG.getConfigFileName()));
        }
        config = newConfig;
        // putAll order matters: "synpools" goes in second, so if provider GDT has app id A in
        // pools and B in synpools, appIds ends with GDT=B.
        Map<String,String> oldProviderIds = parseProviderIds(config, "pools");
        Map<String,String> newProviderIds = parseProviderIds(config, "synpools");
        appIds.putAll(oldProviderIds);
        appIds.putAll(newProviderIds);
    }

    /**
     * The text of a file that ships in the app's assets; null when it can't be read.
     */
    private static String readAsset(String path) {
        try {
            return IOUtils.readString(SystemUtil.getContext().getAssets().open(path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null for empty text, for JSON that is not an object (the cast throws and is caught),
     * for a "format" other than 1, and for any parse error; a missing "format" is accepted.
     */
    private static JsonObject parseConfig(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JsonObject config = (JsonObject) new JsonParser().parse(json);
            if (config.has("format") && config.get("format").getAsInt() != 1) {
                return null;
            }
            return config;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Map<String, String> parseProviderIds(JsonObject config, String poolName) {
        JsonArray pools = config == null ? null : config.getAsJsonArray(poolName);
        Map<String,String> providerIds = new HashMap<>();
        // The id field read from each entry depends on the package name, e.g. "mini_app_id" for a
        // package containing ".mini".
        String appIdKey = getAppIdKey();
        if (pools != null) {
            // Entries without "content", or whose content lacks "provider" or the app-id field,
            // are skipped; a later entry for the same provider overwrites an earlier one.
            for (int i = 0; i < pools.size(); i++) {
                JsonObject poolElement = (JsonObject) pools.get(i);
                if (!poolElement.has("content")) {
                    continue;
                }
                JsonObject content = poolElement.getAsJsonObject("content");
                if (!content.has("provider") || !content.has(appIdKey)) {
                    continue;
                }
                String appId = content.getAsJsonPrimitive(appIdKey).getAsString();
                String provider = content.getAsJsonPrimitive("provider").getAsString();
                if (provider == null || appId == null) {
                    continue;
                }
                providerIds.put(provider, appId);
            }
        }
        return providerIds;
    }

    public JsonObject getVideoFeedConfig() {
        // Null when the config has no "videofeed" member.
        return config.getAsJsonObject("videofeed");
    }

    /**
     * Tries provider keys in a fixed order for each type and returns the first one present: for 6
     * that is KUAISHOU, then KUAISHOU_SDK, then KUAISHOU_SPLASH. Any other type, or no matching
     * key, gives an empty string, never null.
     */
    public String getAppId(int type) {
        switch (type) {
            case 5:
                if (appIds.containsKey("GDT")) {
                    return appIds.get("GDT");
                }
                if (appIds.containsKey("GDT_SPLASH")) {
                    return appIds.get("GDT_SPLASH");
                }
                break;
            case 6:
                if (appIds.containsKey("KUAISHOU")) {
                    return appIds.get("KUAISHOU");
                }
                if (appIds.containsKey("KUAISHOU_SDK")) {
                    return appIds.get("KUAISHOU_SDK");
                }
                if (appIds.containsKey("KUAISHOU_SPLASH")) {
                    return appIds.get("KUAISHOU_SPLASH");
                }
                break;
            case 7:
                if (appIds.containsKey("TOUTIAO")) {
                    return appIds.get("TOUTIAO");
                }
                if (appIds.containsKey("TOUTIAO_SDK")) {
                    return appIds.get("TOUTIAO_SDK");
                }
                if (appIds.containsKey("TOUTIAO_SPLASH")) {
                    return appIds.get("TOUTIAO_SPLASH");
                }
                break;
        }
        return "";
    }

    /**
     * The substring checks run in order, so a package name containing both ".mini" and ".money"
     * gets "mini_app_id"; getNativeIdKey uses the same order.
     */
    public static String getAppIdKey() {
        String pn = SystemUtil.getContext().getPackageName();
        if (pn.contains(".mini")) {
            return "mini_app_id";
        } else if (pn.contains(".funny")) {
            return "funny_app_id";
        } else if (pn.contains(".money")) {
            return "money_app_id";
        } else if (pn.contains(".toutiao")) {
            return "toutiao_app_id";
        } else {
            return "app_id";
        }
    }

    public static String getNativeIdKey() {
        String pn = SystemUtil.getContext().getPackageName();
        if (pn.contains(".mini")) {
            return "mini_native_id";
        } else if (pn.contains(".funny")) {
            return "funny_native_id";
        } else if (pn.contains(".money")) {
            return "money_native_id";
        } else if (pn.contains(".toutiao")) {
            return "toutiao_native_id";
        } else {
            return "native_id";
        }
    }
}
