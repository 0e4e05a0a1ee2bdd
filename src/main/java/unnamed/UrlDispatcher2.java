/*
 * Routes plugin URLs to plugins held by a registry. Registered as a handler with the URL
 * interceptor, it looks each URL up by scheme, or by the whole URL for action URLs, and loads the
 * plugin as its state requires. It then either shows a loading panel for a remote download or
 * opens the plugin in a tab. One lazily created instance holds the pending-dispatch flag and the
 * plugin receiving key events, and init must run before URLs are handled or the plugin directory
 * is read. It also forwards activity resume and pause to all plugins and, once a plugin loads, its
 * user-agent string into the browser settings.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlDispatcher2 implements UrlHandler, Plugin.PluginCallback{
    private PluginRegistry registry = new PluginManager();
    private static UrlDispatcher2 instance;
    // Cache plugin directory.
    private static File pluginDir;
    /**
     * Set while a start runnable is posted but not yet run; further startPlugin calls are dropped
     * until it clears.
     */
    private boolean dispatchPending;
    /**
     * Receives key events until cleared; set from outside through setActivePlugin.
     */
    private Plugin activePlugin;

    public static String getPluginDir() {
        // pluginDir is set only by init, so this expects init to have run.
        return pluginDir.getPath();
    }

    private UrlDispatcher2() { }

    public static UrlDispatcher2 getInstance() {
        if (instance == null) {
            instance = new UrlDispatcher2();
        }

        return instance;
    }

    public void init() {
        pluginDir = SystemUtil.getMainActivity().getDir("drarino-plugins", Context.MODE_PRIVATE);
        registry.start();
        SystemUtil.getMainActivity().addStatusListener(new ActivityLifecycleListener() {
            @Override
            public void onActivityResumed(Activity activity) {
                registry.sendToAllPlugins("onActivityResume", activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                registry.sendToAllPlugins("onActivityPause", activity);
            }
        });
        UrlInterceptor.getInstance().addHandler(this);
    }


    /**
     * Opens the plugin matching the protocol of the url; "action" urls are matched as a whole.
     *
     * @param url plugin url
     * @return false when it fails to match any plugin or plugin load failed.
     *         A remote plugin is shown in a loading panel first.
     */
    public boolean openUrl(String url) {
        return openUrlWithArgs(url, null);
    }

    public boolean openUrlWithArgs(String url, Bundle bundle) {
        String[] arr = url.split("://");
        if (arr.length < 2) {
            return false;
        }

        String protocol = arr[0].toLowerCase(Locale.US);
        boolean isMenuPlugin = protocol.equals("action");

        if (isMenuPlugin && !registry.isReady()) {
            // Menu plugins need the registry's list; until it is ready, the toast shows the
            // loading message when online and the network-unstable message when offline.
            int error = DeviceInfoUtils.isConnected(SystemUtil.getMainActivity()) ?
                R.string.plugin_loading : R.string.plugin_network_unstable;
            OpThemedToast.makeText(SystemUtil.getMainActivity(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        Plugin plugin = registry.getPlugin(isMenuPlugin ? url : arr[0]);

        if (plugin != null) {
            // Arguments and callback are set before the state check, even on paths that end up
            // returning false.
            plugin.setArguments(bundle);
            plugin.setCallback(this);
            Plugin.State pluginState = plugin.getState();
            if (pluginState == Plugin.State.REMOTE) {
                // A remote plugin is shown in its loading panel once load() accepts it; it is not
                // started here.
                if (plugin.load()) {
                    plugin.setUrl(url);
                    PluginPanelManager.getInstance().showPlugin(plugin);
                    return true;
                }
            } else {
                // A local plugin must load first; an already loaded one starts directly.
                if ((pluginState == Plugin.State.LOCAL && plugin.load())
                        || pluginState == Plugin.State.LOADED) {
                    plugin.setUrl(url);
                    startPlugin(plugin);
                    return true;
                }
            }
        }

        return false;
    }

    public void startPlugin(final Plugin plugin) {
        if (dispatchPending) {
            return;
        }

        dispatchPending = true;
        // The open runs later as a posted event, and clearing the flag inside it releases the
        // guard only after the tab work is done.
        EventDispatcher.post(new RunnableEvent(new Runnable() {
            @Override
            public void run() {
                Plugin.DisplayMode display = plugin.getDisplayMode();
                if (display == Plugin.DisplayMode.TAB) {
                    openInTab(plugin.getUrl(), plugin);
                } else if (display == Plugin.DisplayMode.FULLSCREEN) {
                    openFullscreen(plugin.getUrl(), plugin);
                }
                dispatchPending = false;
            }
        }));
        // Page-view stats and the browse timer are recorded when the start is queued, not when the
        // tab opens.
        EventLogger.logEventObject(EventLogger.Scope.UI, true,
            EventLogger.EventName.PLUGIN_PV,
            StatNameResolver.getInstance().getPvKey(plugin.getUrl()));

        PluginEvent.PluginType pluginType = PluginEvent.typeFromUrl(plugin.getUrl());
        if (pluginType != PluginEvent.PluginType.TYPE_UNKNOWN) {
            DrarinoStatsReporter.logEvent(new PluginEvent(pluginType,
                    PluginEvent.PluginEventAction.ACTION_LAUNCH));
        }
        BrowseDurationTracker.startPluginTimer(plugin.getUrl());
    }

    /**
     *  Cache the plugin information
     *
     * @param array plugin default list
     */
    public void onConfigReceived(JSONObject array) throws JSONException {
        registry.collectPluginInfo(array);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return dispatchKey("keyUp", keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return dispatchKey("keyDown", keyCode, event);
    }

    public void setActivePlugin(Plugin plugin) {
        activePlugin = plugin;
    }

    public void clearActivePlugin(Plugin plugin) {
        // Only the plugin that is active may clear itself, so a late clear from an old plugin
        // leaves a newer one in place.
        if (activePlugin == plugin) {
            activePlugin = null;
        }
    }

    private boolean dispatchKey(String type, int keyCode, KeyEvent event) {
        if (activePlugin != null) {
            // The plugin decides whether it consumed the key; with no active plugin, false lets
            // the caller handle it.
            return activePlugin.sendToPlugin(type, keyCode, event);
        }
        return false;
    }


    private void openInTab(String url, Plugin plugin) {
        TabManager tabManager = SystemUtil.getMainActivity().getTabManager();
        PluginTab tab = plugin.getHostTab();
        // A plugin keeps one host tab: an existing one is brought forward, a new one is made only
        // below the device's tab limit, and otherwise a too-many-tabs event is posted.
        if (tab != null) {
            tabManager.activateTab(tab);
        } else if (tabManager.getTabCount() < DeviceInfoUtils.getMaxTabCount()) {
            tab = new PluginTab((BrowserFragment) tabManager, plugin);
            plugin.setHostTab(tab);
            tab.attachIfAbsent();
        } else {
            EventDispatcher.post(new TooManyTabsEvent());
        }
    }

    private void openFullscreen(String url, Plugin plugin) {
    }

    @Override
    public boolean handle(String url, Object options) {
        return openUrl(url);
    }

    private void appendUserAgent(String ua) {
        if (TextUtils.isEmpty(ua)) {
            return;
        }
        // For example, an extra string "X/1" and ua "P/2" give "X/1 P/2", which goes to web views,
        // the protocol handler and user-agent preference 0.
        String extraUA = SettingsManager.getInstance().getExtraUserAgentString()
                + " " + ua;
        WebviewBrowserView.setUserAgentSuffix(extraUA);
        SettingsManager.getInstance().setProtocolHandlerSuffix(extraUA);
        UserAgentProvider.putPrefValue(0, extraUA, false);
    }

    @Override
    public void onPluginProgress(Plugin plugin, double progress) {
        PluginPanelManager.getInstance().onPluginProgress(plugin, progress);
    }

    @Override
    public void onPluginFailed(Plugin plugin) {
        PluginPanelManager.getInstance().onPluginComplete(plugin);
    }

    @Override
    public void onPluginComplete(Plugin plugin) {
        PluginPanelManager.getInstance().onPluginLoaded(plugin);
    }

    @Override
    public void onPluginLoaded(Plugin plugin) {
        Object[] ret = plugin.queryPlugin("ua");
        // Only a first result that is a String is used; null, empty or other types are ignored.
        if (ret == null || ret.length <= 0) {
            return;
        }

        if (ret[0] instanceof String) {
            appendUserAgent((String) ret[0]);
        }
    }
}
