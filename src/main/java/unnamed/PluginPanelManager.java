/*
 * Tracks one current PluginLoadingFragment: showing a plugin pops the current panel and adds a new
 * one to the plugin container on the back stack. Progress, completion and load events reach the
 * panel only when it shows that same Plugin, compared by identity.
 */
package unnamed;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class PluginPanelManager {
    private static PluginPanelManager instance;
    private PluginLoadingFragment currentPanel;

    /**
     * Created on first use; the check is not synchronized.
     */
    public static PluginPanelManager getInstance() {
        if (instance == null) {
            instance = new PluginPanelManager();
        }

        return instance;
    }

    public void showPlugin(Plugin plugin) {
        if (currentPanel != null) {
            currentPanel.popBack();
        }
        currentPanel = new PluginLoadingFragment(plugin);
        if (currentPanel != null) {
            FragmentManager fm = SystemUtil.getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.plugin_container, currentPanel);
            ft.addToBackStack("LPBN");
            ft.commit();
            // Runs the transaction at once, so the panel is attached when showPlugin returns.
            fm.executePendingTransactions();
        }
    }

    /**
     * Clears the panel only when the removed one is still current, so a late removal of an old
     * panel does not drop the new one.
     */
    void onPanelRemoved(PluginLoadingFragment panel) {
        if (currentPanel == panel) {
            currentPanel = null;
        }
    }

    void onPluginProgress(Plugin plugin, double progress) {
        if (currentPanel != null && currentPanel.getPlugin() == plugin) {
            currentPanel.setProgress(progress);
        }
    }

    void onPluginComplete(Plugin plugin) {
        if (currentPanel != null && currentPanel.getPlugin() == plugin) {
            currentPanel.showLoading();
        }
    }

    void onPluginLoaded(Plugin plugin) {
        if (currentPanel != null && currentPanel.getPlugin() == plugin) {
            currentPanel.retryPlugin();
        }
    }
}
