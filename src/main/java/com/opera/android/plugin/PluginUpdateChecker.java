package com.opera.android.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.opera.android.utilities.AndroidHttpRequest;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the installed APK plugins to the update service. The parsed answer reaches the listener on
 * the main thread.
 */
public class PluginUpdateChecker {
    final PluginUpdateChecker$Listener listener;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PluginUpdateChecker(PluginUpdateChecker$Listener listener) {
        this.listener = listener;
    }

    public void checkForUpdates(Context context, List<Plugin> plugins) {
        // The "plugin-update-url" switch of the command line file points the check at another
        // server.
        AndroidHttpRequest req = new AndroidHttpRequest(context, CommandLine.getInstance().getString(
                "plugin-update-url", "https://updates.example/v1/plugins?api_key=API_KEY_PLACEHOLDER"));
        req.setMethod(AndroidHttpRequest.Method.POST);
        req.addHeader("Content-Type", "application/json");
        req.addHeader("Accept", "application/json");
        // If building the JSON fails, the body is an empty string and the request is still sent.
        req.setBody(buildRequestBody(context, plugins));
        req.setListener(new PluginUpdateChecker$HttpRequestListener(this), null);
        req.send();
    }

    private String buildRequestBody(Context context, List<Plugin> plugins) {
        JSONObject json = new JSONObject();
        String reqData = "";
        try {
            json.put("client_version", DeviceInfoUtils.getAppVersionName(context));
            json.put("branding", DeviceInfoUtils.getBranding(context));
            json.put("channel_id", DeviceInfoUtils.getChannelId(context));
            json.put("campaign", DeviceInfoUtils.getCampaign(context));
            // The platform string is split at underscores. The first piece becomes "platform" and
            // the second "platform_version". For example, "android_4.4" gives "android" and "4.4".
            String[] platformInfo = DeviceInfoUtils.getPlatform().split("_");
            json.put("platform", platformInfo[0]);
            json.put("platform_version", platformInfo[1]);
            json.put("cpu_arch", DeviceInfoUtils.getCpuArch());
            JSONArray pluginsArray = new JSONArray();
            // Only installed plugins of type 1 are listed. The ApkPlugin casts below depend on
            // that type check.
            for (Plugin plugin : plugins) {
                // type 1 is an APK plugin
                if (plugin.isInstalled() && plugin.getType() == 1) {
                    JSONObject pluginJson = new JSONObject();
                    pluginJson.put("package_name", ((ApkPlugin)plugin).getPackageName());
                    pluginJson.put("version", ((ApkPlugin)plugin).getVersion());
                    pluginJson.put("version_code", ((ApkPlugin)plugin).getVersionCode());
                    pluginsArray.put(pluginJson);
                }
            }
            json.put("plugins", pluginsArray);
        } catch (JSONException e) {
            // Any JSON failure discards the whole body, so a partial object is never sent.
            json = null;
        }
        if (json != null) {
            reqData = json.toString();
        }
        return reqData;
    }
}
