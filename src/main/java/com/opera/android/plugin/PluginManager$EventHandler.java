package com.opera.android.plugin;

import com.opera.android.EventDispatcher;
import unnamed.AppInstallEvent;
import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.HttpDownload;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles package, download and statistics events for the manager, which registers it on the Main
 * group.
 */
class PluginManager$EventHandler {

    final PluginManager manager;

    PluginManager$EventHandler(PluginManager pluginmanager) {
        manager = pluginmanager;
    }

    /**
     * Packages that are not plugins are ignored. Type 1 fires the pending install listener once,
     * removes it and posts ADD; type 2 posts REMOVE. Any type reloads info and posts a change.
     */
    public void onPackageChanged(AppInstallEvent event) {
        ApkPlugin plugin = manager.findApkPlugin(event.packageName);
        if (plugin == null)
            return;
        if (event.type == 1) {
            PluginManager$PluginInstallListener listener = (PluginManager$PluginInstallListener) manager.installListeners.get(plugin);
            if (listener != null) {
                listener.onInstalled(event.packageName);
                manager.installListeners.remove(plugin);
            }
            EventDispatcher.post(PluginStatEvent.createItemEvent(event.packageName, PluginStatEvent$ItemAction.ADD));
        } else if (event.type == 2)
            EventDispatcher.post(PluginStatEvent.createItemEvent(event.packageName, PluginStatEvent$ItemAction.REMOVE));
        plugin.loadInfo(SystemUtil.getContext());
        manager.notifyChanged(plugin);
    }

    /**
     * Only completed downloads count. A silent one is just flagged as downloaded, and a user
     * download goes to installation. Either kind posts a DOWNLOAD statistic for APK plugins.
     */
    public void onDownloadStatus(PluginDownloadStatusEvent event) {
        if (event.status != HttpDownload.Status.COMPLETED)
            return;
        Plugin plugin = manager.findPlugin(event.download.id);
        if (plugin == null)
            return;
        if (event.download.isSilent())
            manager.setSilentDownloaded(plugin, true);
        else
            manager.installDownloaded(plugin);
        if (plugin instanceof ApkPlugin)
            EventDispatcher.post(PluginStatEvent.createItemEvent(((ApkPlugin) plugin).getPackageName(), PluginStatEvent$ItemAction.DOWNLOAD));
    }

    /**
     * Logs {"access":1} for access events, or {"list":{<item>:{<action>:1}}} for item events,
     * under the PLUGIN name. A JSON error drops the event.
     */
    public void onStatEvent(PluginStatEvent event) {
        try {
            JSONObject data = new JSONObject();
            if (event.type == PluginStatEvent$Type.ACCESS) data.put("access", 1);
            else if (event.type == PluginStatEvent$Type.ITEM) {
                String key = null;
                JSONObject list = new JSONObject();
                JSONObject item = new JSONObject();
                switch (event.action) {
                    case DETAIL:
                        key = "detail";
                        break;

                    case ADD:
                        key = "add";
                        break;

                    case REMOVE:
                        key = "remove";
                        break;

                    case DOWNLOAD:
                        key = "download";
                        break;

                    default:
                        assert false: "invalid plugin stat event";
                        break;
                }
                item.put(key, 1);
                list.put(event.item, item);
                data.put("list", list);
            }
            EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.PLUGIN.getValue(), data);
        } catch (JSONException ignore) {
        }
    }
}
