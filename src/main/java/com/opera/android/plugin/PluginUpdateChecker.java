/*
 * Sends one POST request describing the app build, the device and the installed APK plugins to a
 * plugin update server, then hands the server's reply to a Listener. checkForUpdates builds the
 * JSON body with buildRequestBody and attaches a new HttpRequestListener. That listener turns the
 * HTTP callbacks into at most one Response, or into null on a failure, a non-200 status or data
 * that doesn't parse. Delivery is posted through mainHandler, so Listener.onResponse runs on the
 * main thread.
 */
package com.opera.android.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.opera.android.utilities.AndroidHttpRequest;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUpdateChecker {
    final Listener listener;
    /**
     * Bound to the main looper, so the listener is called on the main thread whichever thread the
     * HTTP callbacks arrive on.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PluginUpdateChecker(Listener listener) {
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
        // The body is built before sending and is the empty string if building the JSON threw.
        req.setBody(buildRequestBody(context, plugins));
        // A new listener for each request, so its responded flag limits delivery to once per
        // request.
        req.setListener(new HttpRequestListener(this), null);
        req.send();
    }

    /**
     * Returns the JSON text, or "" if any put throws. The platform string is split on underscores
     * and only its first two parts are sent: "a_b_c" gives platform "a" and platform_version "b".
     */
    private String buildRequestBody(Context context, List<Plugin> plugins) {
        JSONObject json = new JSONObject();
        String reqData = "";
        try {
            json.put("client_version", DeviceInfoUtils.getAppVersionName(context));
            json.put("branding", DeviceInfoUtils.getBranding(context));
            json.put("channel_id", DeviceInfoUtils.getChannelId(context));
            json.put("campaign", DeviceInfoUtils.getCampaign(context));
            String[] platformInfo = DeviceInfoUtils.getPlatform().split("_");
            json.put("platform", platformInfo[0]);
            json.put("platform_version", platformInfo[1]);
            json.put("cpu_arch", DeviceInfoUtils.getCpuArch());
            JSONArray pluginsArray = new JSONArray();
            // Plugins that are not installed or are of another type are left out, so the array may
            // be empty.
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
            // A failure part-way drops the whole object rather than sending a partial body.
            json = null;
        }
        if (json != null) {
            reqData = json.toString();
        }
        return reqData;
    }

    static class HttpRequestListener implements AndroidHttpRequest.Listener {
        final PluginUpdateChecker checker;
        /**
         * Set by the first deliver call and never cleared, which keeps later callbacks from
         * reaching the listener.
         */
        private boolean responded;

        HttpRequestListener(PluginUpdateChecker checker) {
            this.checker = checker;
            this.responded = false;
        }

        /**
         * Only the first call has any effect. A null response is how failures reach the listener.
         * The null check on listener is made when the posted task runs on the main thread.
         */
        private void deliver(final Response response) {
            if (this.responded) {
                return;
            }

            this.responded = true;
            this.checker.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (checker.listener != null) {
                        checker.listener.onResponse(response);
                    }
                }
            });
        }

        @Override
        public void onFailure(int statusCode, String statusLine) {
            deliver(null);
        }

        @Override
        public void onResponseHeaders(int statusCode, String statusLine, Header[] headers) {
            // A non-200 status, for example 404, delivers null at once; the responded flag then
            // makes onData skip the body.
            if (statusCode != 200) deliver(null);
        }

        @Override
        public void onData(byte[] content, int offset, int length) {
            // Only the first data chunk is decoded and parsed; any later chunk arrives after
            // responded is set and is dropped.
            if (!this.responded) {
                String text = new String(content, offset, length);
                deliver(Response.parse(text));
            }
        }
    }

    public interface Listener {
        public void onResponse(Response response);
    }

    public static class Response {
        final List<PluginInfo> plugins;

        private Response() {
            this.plugins = new ArrayList<PluginInfo>();
        }

        /**
         * Returns null when the text is not a JSON object or lacks a "plugins" array. Entries that
         * are null or that PluginInfo.fromJson rejects are skipped, so a valid reply can still
         * yield an empty list.
         */
        static Response parse(String data) {
            Response resp = null;
            try {
                resp = new Response();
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
}
