/*
 * Video backend that hands a URL to an external player app or to a player plugin, chosen by which
 * package is installed. createPluginCreator supplies the plugin's description for the plugin
 * manager, play launches an activity with the chosen intent action, and stop asks the plugin
 * manager to install the plugin with this object as its listener.
 */
package com.opera.android.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.plugin.ApkPluginImpl;
import com.opera.android.plugin.Plugin;
import com.opera.android.plugin.PluginCreator;
import com.opera.android.plugin.PluginManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

public class QvodPlayer implements PluginManager.PluginInstallListener, DrarinoVideoProxy.VideoBackend {

    /**
     * Builds the plugin description when create runs: a download location picked by SDK level,
     * localized title, description and help text, an action that opens a page in a new foreground
     * tab, and no remove action.
     */
    public static PluginCreator createPluginCreator() {
        return new PluginCreator() {
            @Override
            public Plugin create() {

                final Context context = SystemUtil.getApplicationContext();
                ApkPluginImpl qvodPlugin = new ApkPluginImpl(getQvodPluginName());

                String url;
                // Devices below API level 7 get a separate download build.
                if (DeviceInfoUtils.getSdkVersion() < 7) {
                    url = "http://plugins.example/apkv8_new/qvod_v6";
                } else {
                    url = "http://plugins.example/apkv8_new/qvod_v7";
                }
                qvodPlugin.setDownloadUrl(url);

                qvodPlugin.setTitle(context.getString(R.string.drarino_video_qvod_name));
                qvodPlugin.setDescription(context
                        .getString(R.string.drarino_video_qvod_download_message));
                qvodPlugin.setHelpUrl(context.getString(R.string.drarino_video_qvod_description));
                qvodPlugin.setAction(context.getString(R.string.qvod_plugin_entry_point),
                        new Runnable() {
                            @Override
                            public void run() {
                                EventDispatcher
                                        .post(new BrowserGotoOperation("http://media.example",
                                                Browser.UrlOrigin.UiLink,
                                                BrowserGotoOperation.GotoType.NEW_TAB_FOREGROUND));
                            }
                        });
                qvodPlugin.setIcon(R.drawable.qvod_logo);
                qvodPlugin.setRemoveAction(null);
                return qvodPlugin;
            }
        };
    }

    private static final String QVOD_PLUGIN_NAME = "com.qvod.plugin.for_opera";
    private final static String QVOD_PLUGIN_ENTRY_ACTION = "QvodPlugin.Opera.VIDEO_PLAY_ACTION";
    private final static String QVOD_PLAYER_ENTRY_ACTION = "QvodPlayer.VIDEO_PLAY_ACTION";

    @Override
    public void play(String url) {

        // An empty or null URL, or having neither the player nor the plugin installed, ends the
        // call with no effect.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!isAvailable()) {
            return;
        }

        try {
            // The standalone player action is preferred; the plugin action is used only when the
            // player package is absent, which after the isAvailable check means the plugin is
            // installed.
            String action = QVOD_PLAYER_ENTRY_ACTION;
            if (!isQvodPlayerInstalled()) {
                action = QVOD_PLUGIN_ENTRY_ACTION;
            }
            Intent notifyIntent = new Intent(action);
            // The URL goes in as intent data with a generic video MIME type, so the receiving
            // activity gets both.
            notifyIntent.setDataAndType(Uri.parse(url), "video/*");
            SystemUtil.getActivity().startActivity(notifyIntent);
        } catch (Exception e) {

        }
    }

    @Override
    public String getName() {
        // Reports the shared tag as the backend name.
        return getTag();
    }

    private static String getQvodPluginName() {
        return QVOD_PLUGIN_NAME;
    }

    public static String getTag() {
        return "[qvod]";
    }

    private boolean isQvodPluginInstalled() {
        return DrarinoUtils.isPackageInstalled(SystemUtil.getActivity(), getQvodPluginName());
    }

    private final static String QVOD_PLAYER_NAME = "com.qvod.player";

    private boolean isQvodPlayerInstalled() {
        return DrarinoUtils.isPackageInstalled(SystemUtil.getActivity(), QVOD_PLAYER_NAME);
    }

    @Override
    public boolean isAvailable() {
        return isQvodPlayerInstalled() || isQvodPluginInstalled();
    }

    @Override
    public void stop() {
        // Requests installation of the plugin by its package name, with this object notified
        // through onInstalled, which takes no action.
        PluginManager.getInstance().installPluginByName(getQvodPluginName(), this);
    }

    @Override
    public void onInstalled(String name) {
    }
}
