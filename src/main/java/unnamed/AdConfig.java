/*
 * Holds the ad configuration for the process as one shared instance. The config is read once, from
 * the pushed-content file if it parses, else from a preinstalled asset. It is kept as a JSON root,
 * and a provider-to-app-id map is built from it. The constructor registers a pushed-content
 * listener and then calls load(). applyPools, getVideoFeed and getProviderId read what load()
 * left: root must be non-null for the first two, and an empty map makes getProviderId return "".
 * The JSON keys used for app ids depend on the package name, through getAppIdKey.
 */
package unnamed;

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

public class AdConfig {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile AdConfig instance;
    /**
     * Set before parsing starts, so a later load() on the same instance returns at once even if no
     * config could be parsed.
     */
    private boolean loaded = false;
    /**
     * Provider name to app id, merged from the "pools" and then the "synpools" entries.
     */
    private Map<String, String> idMap = new HashMap<>();
    /**
     * Stays null when neither the pushed file nor the asset yields an accepted JSON object.
     */
    private JsonObject root = null;
    private Gson gson =
            new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * The first caller builds the instance, which registers the push listener and loads the config
     * on that caller's thread.
     */
    public static AdConfig getInstance() {
        if (instance == null) {
            synchronized (AdConfig.class) {
                if (instance == null) {
                    instance = new AdConfig();
                }
            }
        }
        return instance;
    }

    public AdConfig() {
        DrarinoPushedContentManager.getInstance().registerPushedContent(
                DrarinoPushedContentManager.PushedContentType.AD_CONFIG,
                new DrarinoPushedContentManager.Listener() {
                    @Override
                    public boolean onNewPushedContent(byte[] content) {
                        // The pushed bytes are decoded with the platform default charset before
                        // parsing.
                        JsonObject jsonObject = parseJson(new String(content));
                        if (jsonObject != null && jsonObject.has("version")) {
                          String version = jsonObject.get("version").getAsString();
                        }
                        // The return value tells the push manager whether the bytes parsed as an
                        // object with an accepted format.
                        return jsonObject != null;
                    }
                },
                new DrarinoPushedContentManager.JsonPreprocessor());
        
        load();
    }
    
    /**
     * Assumes load() produced a non-null root. Pools are set up before synpools, then the Kuaishou
     * SDK.
     */
    public void applyPools() {
        JsonArray pool = root.getAsJsonArray("pools");
        AdPoolManager.init(gson, pool);
        JsonArray synPool = root.getAsJsonArray("synpools");
        AdPoolRegistry.load(gson, synPool);
        KsAdManager.getInstance().init(SystemUtil.getAppContext());
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        // Text that is null, empty or unparseable leaves root null, which triggers the asset
        // fallback.
        root = parseJson(FileUtils.readFileAsString(DrarinoPushedContentManager.getInstance()
                .getPushedContentTypeConfig(DrarinoPushedContentManager.PushedContentType.AD_CONFIG)));
        if (root == null) {
            // if no remote setting, load from local setting.
            DrarinoPushedContentManager.PushedContentType type =
                    DrarinoPushedContentManager.PushedContentType.AD_CONFIG;
            root = parseJson(readAsset(
                    "preinstall/" + type + "/" + type.getConfigFileName()));
        }
        
        // With no config, idMap stays empty.
        if (root == null) {
            return;
        }
        Map<String, String> idMap1 = parseIds(root, "pools");
        Map<String, String> idMap2 = parseIds(root, "synpools");
        // synpools are merged second, so for a provider named in both lists the synpools app id
        // wins.
        idMap.putAll(idMap1);
        idMap.putAll(idMap2);
    }

    /**
     * The text of a file that ships in the app's assets; null when it can't be read.
     */
    private static String readAsset(String path) {
        try {
            // An IOException from opening or reading the asset gives null, which parseJson then
            // turns into a null root.
            return IOUtils.readString(SystemUtil.getAppContext().getAssets().open(path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null for empty text, for anything that fails to parse or cast to an object, and for
     * a "format" other than 1. A missing "format" is accepted: {"pools":[]} passes, but
     * {"format":2} gives null.
     */
    private static JsonObject parseJson(String jsonString) {
        try {
            if (TextUtils.isEmpty(jsonString)) return null;
            JsonParser parser = new JsonParser();
            JsonObject jsonObj = (JsonObject) parser.parse(jsonString);
            if (jsonObj.has("format") && jsonObj.get("format").getAsInt() != 1) {
                return null;
            }
            return jsonObj;
        }
        catch (Throwable error) {
            return null;
        }
    }

    /**
     * Each array entry needs a "content" object holding both "provider" and the package's app-id
     * key. For example, under a package containing ".mini",
     * {"content":{"provider":"P","mini_app_id":"123"}} maps P to 123. A later entry for the same
     * provider overwrites an earlier one, and a missing array gives an empty map.
     */
    private static Map<String, String> parseIds(JsonObject jsonObj, String key) {
        Map<String, String> map = new HashMap<>();
        JsonArray array = jsonObj.getAsJsonArray(key);
        String mineAppId = AdConfig.getAppIdKey();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JsonObject item = (JsonObject) array.get(i);
                if (!item.has("content")) continue;
                JsonObject content = item.getAsJsonObject("content");
                if (!content.has("provider") || !content.has(mineAppId)) continue;
                String appId = content.getAsJsonPrimitive(mineAppId).getAsString();
                String provider = content.getAsJsonPrimitive("provider").getAsString();
                if (provider == null || appId == null) continue;
                map.put(provider, appId);

            }
        }
        return map;
    }

    public JsonObject getVideoFeed() {
        // Null when the config has no "videofeed" object.
        return root.getAsJsonObject("videofeed");
    }

    /**
     * Sources 5, 6 and 7 each try a fixed list of provider keys in order, and the first key
     * present wins. For source 6 with only the second key present, that key's id is returned. Any
     * other source, or no key found, gives "".
     */
    public String getProviderId(int adSource) {
        switch (adSource) {
            case 5: {
                if (idMap.containsKey("GDT")) {
                    return idMap.get("GDT");
                }
                if (idMap.containsKey("GDT_SPLASH")) {
                    return idMap.get("GDT_SPLASH");
                }
                break;
            }
            case 6: {
                if (idMap.containsKey("KUAISHOU")) {
                    return idMap.get("KUAISHOU");
                }
                if (idMap.containsKey("KUAISHOU_SDK")) {
                    return idMap.get("KUAISHOU_SDK");
                }
                if (idMap.containsKey("KUAISHOU_SPLASH")) {
                    return idMap.get("KUAISHOU_SPLASH");
                }
                break;
            }
            case 7: {
                if (idMap.containsKey("TOUTIAO")) {
                    return idMap.get("TOUTIAO");
                }
                if (idMap.containsKey("TOUTIAO_SDK")) {
                    return idMap.get("TOUTIAO_SDK");
                }
                if (idMap.containsKey("TOUTIAO_SPLASH")) {
                    return idMap.get("TOUTIAO_SPLASH");
                }
                break;
            }
        }
        return "";
    }

    /**
     * Checks package-name substrings in a fixed order, and the first match wins. A package
     * containing both ".mini" and ".money" gets "mini_app_id", and a package matching none gets
     * "app_id".
     */
    public static String getAppIdKey() {
        String packageName = SystemUtil.getAppContext().getPackageName();
        if (packageName.contains(".mini")) {
            return "mini_app_id";
        } else if (packageName.contains(".funny")) {
            return "funny_app_id";
        } else if (packageName.contains(".money")) {
            return "money_app_id";
        } else if (packageName.contains(".toutiao")) {
            return "toutiao_app_id";
        } else {
            return "app_id";
        }
    }

    /**
     * Uses the same substring order as getAppIdKey, but picks the native-id key.
     */
    public static String getNativeIdKey() {
        String packageName = SystemUtil.getAppContext().getPackageName();
        if (packageName.contains(".mini")) {
            return "mini_native_id";
        } else if (packageName.contains(".funny")) {
            return "funny_native_id";
        } else if (packageName.contains(".money")) {
            return "money_native_id";
        } else if (packageName.contains(".toutiao")) {
            return "toutiao_native_id";
        } else {
            return "native_id";
        }
    }

    public static String getPlayVideoCountKey() {
        return "play_video_count";
    }
}
