/*
 * Keeps one list of built-in plugins and runs their lifecycle. Cached info is read from disk at
 * construction, refreshed from update-check responses and written back. Downloads go through a
 * PluginDownloadManager, and installs go through DrarinoUtils.installApk. UI entry points are
 * installPluginByName and the install and downloading dialogs. EventHandler, registered on the
 * main EventDispatcher group, reacts to package changes, finished downloads and statistics events.
 * Changes are announced by posting PluginChangedEvent. State is shared across the plugin list, the
 * per-plugin install listener map and the "plugin" SharedPreferences file, which holds the next
 * check time and the silent-download flags.
 */
package com.opera.android.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import unnamed.AppInstallEvent;
import unnamed.StartupTaskQueue;
import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.sphinx.SphinxProxy;
import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.HttpDownload;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.StartTimeProfiler;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.video.QvodPlayer;
import com.drarino.browser.R;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager implements PluginUpdateChecker.Listener {

    private static PluginManager instance;

    private final List plugins = new ArrayList();
    private final File pluginDir;

    private final PluginDownloadManager downloadManager;

    /**
     * Maps a plugin to the listener passed to installPluginByName. The entry is removed once
     * EventHandler reports that package as added. A second install request for the same plugin
     * replaces the earlier listener.
     */
    final Map installListeners = new HashMap();

    private final EventHandler eventHandler = new EventHandler(this);

    private PluginManager() {
        StartTimeProfiler.begin(StartTimeProfiler.Type.PLUGIN_INIT);

        Context context = SystemUtil.getContext();
        // Cached info for each plugin is kept at <dataDir>/drarino/plugin/<plugin id>/info.
        pluginDir = new File(context.getApplicationInfo().dataDir, "drarino/plugin");
        FileUtils.ensureDirectory(pluginDir);

        // Built-in plugins must be loaded before anything can look them up by id or package name.
        loadBuiltinPlugins();

        downloadManager = new PluginDownloadManager(pluginDir);

        EventDispatcher.register(eventHandler, EventDispatcher.Group.Main);

        StartTimeProfiler.end(StartTimeProfiler.Type.PLUGIN_INIT);
    }

    Plugin findPlugin(String id) {
        Iterator iterator = plugins.iterator();
        for (;iterator.hasNext();) {
            Plugin plugin = (Plugin)iterator.next();
            if (plugin.getId().equals(id)) {
                return plugin;
            }
        }

        return null;
    }

    /**
     * Creates the manager lazily on first use. The class lock keeps concurrent first callers from
     * building two instances, and with them two registered event handlers.
     */
    public synchronized static PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /** The directory that holds the plugins and their cached info. */
    public static File getPluginDir() {
        return getInstance().pluginDir;
    }

    /**
     * Writes to pluginDir/<id>/info, the same path loadPluginInfo reads. If toJson returns null,
     * nothing is written and the older cached file stays.
     */
    private void saveInfo(Plugin plugin, PluginInfo pluginInfo) {
        JSONObject jsonObject = pluginInfo.toJson();
        if (jsonObject != null) {
            File infoFile = new File(pluginDir, plugin.getId());
            FileUtils.ensureDirectory(infoFile);
            FileUtils.writeText(jsonObject.toString(), new File(infoFile, "info"), Charset.defaultCharset());
        }
    }

    /**
     * Only ApkPluginImpl plugins take server info, and other kinds are left alone. A hidden plugin
     * gets only its hidden flag, and its other fields keep their earlier values. For visible
     * plugins, each text field is copied only when non-empty, except the status, which is cleared
     * when there is no short description. The stored action URL is the info's updated-at value,
     * which onResponse later compares to detect unchanged info.
     */
    private void applyInfo(Plugin plugin, final PluginInfo info, boolean notify) {
        if (!(plugin instanceof ApkPluginImpl)) {
            return;
        }
        ApkPluginImpl impl = (ApkPluginImpl)plugin;
        impl.setHidden(info.isHidden());
        if (info.isHidden()) {
            return;
        }

        if (!TextUtils.isEmpty(info.getZhName())) impl.setTitle(info.getZhName());
        if (!TextUtils.isEmpty(info.getShortDescription())) {
            impl.setStatus(info.getShortDescription());
        } else {
            impl.setStatus(null);
        }
        if (!TextUtils.isEmpty(info.getDescription())) impl.setHelpUrl(info.getDescription());
        if (!TextUtils.isEmpty(info.getUrl())) impl.setVersion(info.getUrl());
        if (!TextUtils.isEmpty(info.getUpdatedAt())) impl.setActionUrl(info.getUpdatedAt());


        // The entry action needs both a text and a URL. Tapping it opens the URL in a new
        // foreground tab. If either is missing, any previous action is removed.
        if (!TextUtils.isEmpty(info.getEntryText()) && !TextUtils.isEmpty(info.getEntryUrl())) {
            impl.setAction(info.getEntryText(), new Runnable() {
                @Override
                public void run() {
                    BrowserGotoOperation op = new BrowserGotoOperation(
                        info.getEntryUrl(), Browser.UrlOrigin.UiLink, BrowserGotoOperation.GotoType.NEW_TAB_FOREGROUND);
                    EventDispatcher.post(op);
                }
            });
        } else {
            impl.setAction(null, null);
        }

        // Passing false skips the change event. Cached info is applied this way while the manager
        // is still being constructed.
        if (notify) {
            EventDispatcher.post(new PluginChangedEvent(plugin));
        }
    }

    /**
     * A pending, non-silent download is started right away and only the progress dialog is shown.
     * In every other case, including no download or a silent one, the user is asked to confirm the
     * install first.
     */
    private void installPlugin(Plugin plugin, PluginInstallListener listener) {
        assert(plugin != null);

        installListeners.put(plugin, listener);
        PluginDownloadManager.PluginDownload download = getDownload(plugin);
        if (download != null && !download.isSilent() && download.isPending()) {
            startDownload(plugin);
            showDownloadingDialog(plugin);
        } else {
            showInstallDialog(plugin);
        }
    }

    private void showDetail(Plugin plugin, boolean waiting) {
        PluginDetailFragment fragment = new PluginDetailFragment();
        fragment.setPlugin(plugin);
        fragment.setScrollToEnd(waiting);

        ShowFragmentOperation op = new ShowFragmentOperation(fragment, ShowFragmentOperation.Type.Add);
        EventDispatcher.post(op);
    }

    /**
     * Returns the first ApkPlugin whose package name matches, skipping plugins of other kinds.
     * Returns null if there is none.
     */
    ApkPlugin findApkPlugin(String packageName) {
        Iterator iterator = plugins.iterator();
        do {
            if (!iterator.hasNext()) break;
            Plugin plugin = (Plugin)iterator.next();
            if (!(plugin instanceof ApkPlugin)) {
                continue;
            }
            ApkPlugin apkPlugin = (ApkPlugin)plugin;
            if (apkPlugin.getPackageName().equals(packageName)) {
                return apkPlugin;
            }
        } while (true);

        return null;
    }

    /**
     * Stored under "<id>_silent_downloaded" in the "plugin" preferences. A true value stops
     * onResponse from queuing another silent download for that plugin.
     */
    final void setSilentDownloaded(Plugin plugin, boolean downloaded) {
        Context context = SystemUtil.getContext();
        SharedPreferences preferences = context.getSharedPreferences("plugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(plugin.getId() + "_silent_downloaded", downloaded);
        editor.apply();
    }

    /**
     * Sphinx is added before Qvod, and that order is the plugin list order. A creator that returns
     * null leaves its plugin out entirely. Each plugin loads its own defaults first, so the cached
     * server info can override them.
     */
    private void loadBuiltinPlugins() {
        Context context = SystemUtil.getContext();
        Plugin pluginSphinx = SphinxProxy.createPluginCreator().create();
        if (pluginSphinx != null) {
            pluginSphinx.loadInfo(context);
            loadPluginInfo(pluginSphinx);
            plugins.add(pluginSphinx);
        }

        Plugin pluginQvod = QvodPlayer.createPluginCreator().create();
        if (pluginQvod != null) {
            pluginQvod.loadInfo(context);
            loadPluginInfo(pluginQvod);
            plugins.add(pluginQvod);
        }
    }

    private boolean shouldCheckUpdate() {
        Context context = SystemUtil.getContext();
        SharedPreferences preferences = context.getSharedPreferences("plugin", Context.MODE_PRIVATE);
        // The default of 0 makes the very first call report that a check is due.
        return System.currentTimeMillis() >= preferences.getLong("next_check_time", 0);
    }


    private void scheduleNextCheck() {
        Context context = SystemUtil.getContext();
        SharedPreferences preferences = context.getSharedPreferences("plugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Adds 24 × 60 × 60 × 1000 = 86,400,000 ms, so the next check is due one day after this
        // response.
        editor.putLong("next_check_time", System.currentTimeMillis() + (24L * 60L * 60L * 1000L));
        editor.apply();
    }

    /**
     * A missing file, an unreadable file or malformed JSON leaves the plugin with the values from
     * its own loadInfo. Parse errors are swallowed so that one bad cache cannot stop startup.
     */
    private void loadPluginInfo(Plugin plugin) {
        File file = new File(pluginDir, plugin.getId() + File.separator + "info");
        if (file.isFile()) {
            String jsonText = FileUtils.readText(file, Charset.defaultCharset());
            if (jsonText != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonText);
                    PluginInfo info = PluginInfo.fromJson(jsonObject);
                    applyInfo(plugin, info, false);
                } catch (JSONException ignore) {
                }
            }
        }
    }

    final void notifyChanged(Plugin plugin) {
        EventDispatcher.post(new PluginChangedEvent(plugin));
    }

    private boolean canCheckUpdate() {
        // Both limits must hold: internal storage of at least 200 × 1024 = 204,800 and available
        // memory of at least 1500 × 1000 = 1,500,000, in the units those utilities report.
        return DeviceInfoUtils.getInternalStorageAvailable() >= 200L * 1024L && SystemUtil.getAvailableMemory() >= 1500L * 1000L;
    }

    /**
     * Does nothing offline. When a check is due, the checker is started, and its result comes back
     * through onResponse. Otherwise, on Wi-Fi and with enough storage and memory, only the next
     * queued silent download is started.
     */
    final void checkUpdates() {
        Context context = SystemUtil.getContext();
        if (!DeviceInfoUtils.isNetworkConnected(context)) {
            return;
        }

        if (shouldCheckUpdate()) {
            new PluginUpdateChecker(this).checkForUpdates(context, plugins);
        } else if (DeviceInfoUtils.isWifiConnected(context) && canCheckUpdate()) {
            downloadManager.startFirstSilent();
        }
    }

    private void showInstallDialog(final Plugin plugin) {
        Activity activity = SystemUtil.getActivity();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // If there is no download yet or it has not finished, it is started and
                        // the detail page opens scrolled to the end to show progress. A finished
                        // download is installed directly.
                        PluginDownloadManager.PluginDownload download = PluginManager.getInstance().getDownload(plugin);
                        if (download == null || !download.isCompleted()) {
                            PluginManager.getInstance().startDownload(plugin);
                            showDetail(plugin, true);
                        } else {
                            PluginManager.getInstance().installDownloaded(plugin);
                        }
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };

        OperaDialog dialog = new OperaDialog(activity);
        dialog.setTitle(activity.getString(R.string.plugin_install_confirm_dialog_title, plugin.getTitle()));
        dialog.setMessage(plugin.getDescription());
        dialog.setNegativeButton(R.string.cancel_button, listener);
        dialog.setPositiveButton(R.string.plugin_button_install, listener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showDownloadingDialog(final Plugin plugin) {
        Activity activity = SystemUtil.getActivity();
        final OperaDialog dialog = new OperaDialog(activity);

        // Dismisses this dialog once a non-silent download of this same plugin completes. It is
        // registered only while the dialog is shown, and the dismiss listener below unregisters
        // it.
        final Object statusListener = new Object() {

            public void onDownloadStatus(PluginDownloadStatusEvent event) {
                if (event.status == HttpDownload.Status.COMPLETED &&
                        !event.download.isSilent() &&
                        plugin.getId().equals(event.download.id)) {
                    dialog.dismiss();
                }
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // "Show" opens the plugin's detail page scrolled to the end. Both buttons
                        // close the dialog.
                        showDetail(plugin, true);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };

        dialog.setTitle(R.string.plugin_downloading_dialog_title);
        dialog.setMessage(activity.getString(R.string.plugin_downloading_dialog_message, plugin.getTitle()));
        dialog.setNegativeButton(R.string.plugin_downloading_dialog_button_ignore, listener);
        dialog.setPositiveButton(R.string.plugin_downloading_dialog_button_show, listener);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        EventDispatcher.register(statusListener);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                EventDispatcher.unregister(statusListener);
            }
        });
    }

    private boolean isSilentDownloaded(Plugin plugin) {
        Context context = SystemUtil.getContext();
        SharedPreferences preferences = context.getSharedPreferences("plugin", Context.MODE_PRIVATE);
        return preferences.getBoolean(plugin.getId() + "_silent_downloaded", false);
    }

    PluginDownloadManager.PluginDownload getDownload(Plugin plugin) {
        return downloadManager.findDownload(plugin.getId());
    }

    @Override
    public void onResponse(PluginUpdateChecker.Response response) {
        // A null response leaves the next check time unchanged, so the next checkUpdates call
        // tries again instead of waiting a day.
        if (response == null) {
            return;
        }
        scheduleNextCheck();

        for (PluginInfo info: (List<PluginInfo>) response.plugins) {
            Plugin plugin = findApkPlugin(info.getPackageName());
            // Skips info for unknown packages. It also skips a plugin whose action URL already
            // equals this updated-at value, because applyInfo stored that value on an earlier
            // pass.
            if (plugin == null || TextUtils.equals(plugin.getActionUrl(), info.getUpdatedAt())) {
                continue;
            }

            applyInfo(plugin, info, true);
            saveInfo(plugin, info);

            // A silent download is queued only when the server asks for one, the plugin is not
            // installed, no download exists yet, and no earlier silent download has finished.
            if (info.isSilentDownload() && !plugin.isInstalled() && getDownload(plugin) == null && !isSilentDownloaded(plugin)) {
                downloadManager.getOrCreateDownload(plugin.getId(),  plugin.getType(), plugin.getVersion(), true);
            }
        }

        Context context = SystemUtil.getContext();
        // Same Wi-Fi and resource gate as in checkUpdates, so silent downloads start right after a
        // fresh response as well.
        if (DeviceInfoUtils.isWifiConnected(context) && canCheckUpdate()) {
            downloadManager.startFirstSilent();
        }
    }

    public void installPluginByName(String packageName, PluginInstallListener listener) {
        ApkPlugin plugin = findApkPlugin(packageName);
        // An unknown or already installed package gets no dialog and no listener. It fails only
        // when assertions are enabled.
        if (plugin != null && !plugin.isInstalled()) {
            installPlugin(plugin, listener);
        } else {
            assert(false): "should never be reached";
        }
    }

    /**
     * Runs checkUpdates later, through the main activity's startup task queue, not right away.
     */
    public void scheduleUpdateCheck() {
        StartupTaskQueue.getInstance().enqueue(
                new StartupTaskQueue.Task(StartupTaskQueue.TaskType.PluginCheckUpdate) {

            @Override
            public void run() {
                checkUpdates();
            }
        });
    }

    /**
     * Returns without action unless a completed download exists and the plugin is an ApkPlugin. If
     * the downloaded file is not an APK archive, it is deleted and a change event lets the UI show
     * the plugin as not downloaded.
     */
    void installDownloaded(Plugin plugin) {
        PluginDownloadManager.PluginDownload download = downloadManager.findDownload(plugin.getId());
        if (download == null || !download.isCompleted() || !(plugin instanceof ApkPlugin)) {
            return;
        }
        if (DrarinoUtils.isApkArchive(download.getFile())) {
            DrarinoUtils.installApk(SystemUtil.getContext(), download.getFile());
        } else {
            downloadManager.delete(download);
            notifyChanged(plugin);
        }
    }

    /**
     * After the lists are cleared, the next getInstance call builds a fresh manager, but only if
     * this object is still the current instance.
     */
    public void release() {
        downloadManager.resumeAndSave();
        plugins.clear();
        installListeners.clear();

        if (instance == this) {
            instance = null;
        }
    }

    void startDownload(Plugin plugin) {
        // Creates a non-silent download or reuses the existing one for this id. A download that
        // has already completed is neither restarted nor announced.
        PluginDownloadManager.PluginDownload download = downloadManager.getOrCreateDownload(plugin.getId(), plugin.getType(), plugin.getVersion(), false);
        if (download != null && !download.isCompleted()) {
            downloadManager.start(download);
            notifyChanged(plugin);
        }
    }

    List getPlugins() {
        // Read-only view backed by the live list, so callers see later changes but cannot modify
        // it.
        return Collections.unmodifiableList(plugins);
    }

    void cancelDownload(Plugin plugin) {
        PluginDownloadManager.PluginDownload download = downloadManager.findDownload(plugin.getId());
        if (download != null && !download.isCompleted()) {
            downloadManager.resume(download);
            notifyChanged(plugin);
        }
    }

    void resumeDownload(Plugin plugin) {
        PluginDownloadManager.PluginDownload download = downloadManager.findDownload(plugin.getId());
        if (download != null && !download.isCompleted()) {
            downloadManager.delete(download);
            notifyChanged(plugin);
        }
    }

    /**
     * Only ApkPlugin plugins can be launched, by package name. Other kinds are ignored.
     */
    void openPluginApp(Plugin plugin) {
        if (plugin instanceof ApkPlugin) {
            DrarinoUtils.launchApp(SystemUtil.getActivity(), ((ApkPlugin) plugin).getPackageName());
        }
    }

    /**
     * Receives events from the EventDispatcher for the manager it was built with, and reaches back
     * into its package-private members.
     */
    static class EventHandler {

        final PluginManager manager;

        EventHandler(PluginManager pluginmanager) {
            manager = pluginmanager;
        }

        public void onPackageChanged(AppInstallEvent event) {
            ApkPlugin plugin = manager.findApkPlugin(event.packageName);
            if (plugin == null)
                return;
            // Type 1 is handled as an addition: the waiting listener, if any, is called once and
            // removed, and an ADD statistic is posted. Type 2 posts REMOVE. For any type of a
            // known package, the plugin reloads its info and a change event is posted.
            if (event.type == 1) {
                PluginInstallListener listener = (PluginInstallListener) manager.installListeners.get(plugin);
                if (listener != null) {
                    listener.onInstalled(event.packageName);
                    manager.installListeners.remove(plugin);
                }
                EventDispatcher.post(PluginStatEvent.createItemEvent(event.packageName, PluginStatEvent.ItemAction.ADD));
            } else if (event.type == 2)
                EventDispatcher.post(PluginStatEvent.createItemEvent(event.packageName, PluginStatEvent.ItemAction.REMOVE));
            plugin.loadInfo(SystemUtil.getContext());
            manager.notifyChanged(plugin);
        }

        public void onDownloadStatus(PluginDownloadStatusEvent event) {
            if (event.status != HttpDownload.Status.COMPLETED)
                return;
            Plugin plugin = manager.findPlugin(event.download.id);
            if (plugin == null)
                return;
            // A finished silent download is only flagged in preferences and waits for the user. A
            // non-silent one goes straight to installDownloaded. Either way, APK plugins also post
            // a DOWNLOAD statistic.
            if (event.download.isSilent())
                manager.setSilentDownloaded(plugin, true);
            else
                manager.installDownloaded(plugin);
            if (plugin instanceof ApkPlugin)
                EventDispatcher.post(PluginStatEvent.createItemEvent(((ApkPlugin) plugin).getPackageName(), PluginStatEvent.ItemAction.DOWNLOAD));
        }

        public void onStatEvent(PluginStatEvent event) {
            try {
                JSONObject data = new JSONObject();
                // Access events log {"access":1}. Item events nest the action under the package.
                // For example, REMOVE for "pkg" logs {"list":{"pkg":{"remove":1}}}. The data
                // object is posted even when neither branch adds anything.
                if (event.type == PluginStatEvent.Type.ACCESS) data.put("access", 1);
                else if (event.type == PluginStatEvent.Type.ITEM) {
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

    public interface PluginInstallListener {

        public abstract void onInstalled(String s);
    }
}
