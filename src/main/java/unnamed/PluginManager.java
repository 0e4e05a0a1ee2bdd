/*
 * Registry filled from manifest entries. start loads the manifest, then deletes APKs in the plugin
 * directory that have no entry. Each new entry creates one Plugin, stored by file name and by each
 * of its host interfaces, and on Wi-Fi it is refreshed when the stored file's manifest digest
 * differs from the entry's. isReady reports whether the manifest exists.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.plugin.OpPluginManifest;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class PluginManager extends PluginRegistry implements OpPluginManifest.EventListener{
    Hashtable<String, Plugin> pluginsById = new Hashtable<String, Plugin>();
    OpPluginManifest manifest = new OpPluginManifest(this);

    @Override
    void start() {
        manifest.loadManifest();
        removeStaleApks();
    }

    @Override
    boolean isReady() {
        return manifest.manifestExists();
    }

    @Override
    Plugin getPlugin(String hostInterface) {
        return pluginsById.get(hostInterface);
    }

    /**
     * Entry fields used: 0 file name, 1 host name, 3 digest (also passed as route), 4
     * comma-separated host interfaces, 5 auto-start flag, 6 size. A file name that is already
     * registered is ignored. Boolean.valueOf gives false for anything other than "true", ignoring
     * case.
     */
    @Override
    public void onEntryLoaded(String[] entries) {
        Plugin plugin = pluginsByName.get(entries[0]);
        if (plugin == null) {
            plugin = new Plugin();
            plugin.init(entries[0],
                                SystemUtil.getActivity(),
                                entries[4],
                                Boolean.valueOf(entries[5]),
                                entries[3],
                                entries[1],
                                entries[6]);
            // Read right after init. With auto-start and a local file, init has already loaded the
            // plugin, so these are the interfaces the plugin itself reported.
            ArrayList<String> urls = plugin.getHostInterfaces();
            pluginsByName.put(entries[0], plugin);
            for (String url : urls) {
                pluginsById.put(url, plugin);
            }
            if (!TextUtils.equals(plugin.readManifestField(), entries[3])
                    && DeviceInfoUtils.isWifiConnected(SystemUtil.getActivity())) {
                plugin.refresh();
            }
        }
    }

    private void removeStaleApks() {
        File[] files = new File(UrlDispatcher2.getPluginDir()).listFiles();
        if (files != null) {
            for (File f : files) {
                // Only names ending in "apk" can be deleted, so ".tmp" and ".stash" files and
                // anything listed in the manifest are kept.
                if (!f.getName().toLowerCase(Locale.US).endsWith("apk") || manifest.hasEntry(f.getName())) {
                    continue;
                }
                FileUtils.deleteFile(f);
            }
        }
    }
}
