/*
 * Base for plugin registries: keeps plugins by name and offers a broadcast and an info merge over
 * all of them. Subclasses supply start and the lookup by host interface, and may override isReady,
 * which defaults to true.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PluginRegistry {
    protected HashMap<String, Plugin> pluginsByName = new HashMap<String, Plugin>();

    /**
     * Plugins that are not LOADED ignore the message.
     */
    void sendToAllPlugins(String key, Object value) {
        for (Plugin plugin : pluginsByName.values()) {
            plugin.sendToPlugin(key, value);
        }
    }

    /**
     * Because && binds tighter than ||, load runs only for LOCAL plugins; REMOTE and INVALID
     * plugins are skipped. The keys of each plugin's first JSONObject result are merged into
     * object, and a later plugin overwrites a key an earlier one set.
     */
    void collectPluginInfo(JSONObject object) throws JSONException {
        for (Plugin plugin : pluginsByName.values()) {
            Plugin.State state = plugin.getState();
            if (state == Plugin.State.LOCAL && plugin.load()
             || state == Plugin.State.LOADED) {
                Object params[] = plugin.queryPlugin("getPluginInfo");
                if (params != null && params.length >= 1 && params[0] instanceof JSONObject) {
                    JSONObject info = (JSONObject) params[0];
                    Iterator<String> it = info.keys();
                    while(it.hasNext()) {
                        String key = it.next();
                        object.put(key, info.get(key));
                    }
                }
            }
        }
    }

    abstract void start();
    boolean isReady() {
        return true;
    }
    abstract Plugin getPlugin(String hostInterface);
}
