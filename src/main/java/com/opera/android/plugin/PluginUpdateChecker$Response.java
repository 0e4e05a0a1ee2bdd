package com.opera.android.plugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUpdateChecker$Response {
    final List<PluginInfo> plugins;

    private PluginUpdateChecker$Response() {
        this.plugins = new ArrayList<PluginInfo>();
    }

    /**
     * Returns null if the text isn't JSON, has no "plugins" array, or any array element isn't an
     * object. Entries for which fromJson returns null are skipped, so an empty list is a valid
     * result.
     */
    static PluginUpdateChecker$Response parse(String data) {
        PluginUpdateChecker$Response resp = null;
        try {
            resp = new PluginUpdateChecker$Response();
            JSONObject root = new JSONObject(data);

            JSONArray plugins = root.getJSONArray("plugins");
            if (plugins != null) {
                for (int i = 0; i < plugins.length(); ++i) {
                    JSONObject pluginJson = plugins.getJSONObject(i);
                    if (pluginJson != null) {
                        PluginInfo pluginInfo = PluginInfo.fromJson(pluginJson);

                        if (pluginInfo != null)
                            resp.plugins.add(pluginInfo);
                    }
                }
            } else {
                resp = null;
            }
        } catch (JSONException e) {
            resp = null;
        }

        return resp;
    }
}
