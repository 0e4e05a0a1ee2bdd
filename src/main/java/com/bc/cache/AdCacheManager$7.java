/*
 * Runnable that loads every installed-app record from InstalledAppStore and runs the manager's
 * install check on each one. All checks use the single timestamp supplied at construction.
 */
package com.bc.cache;

import com.bc.common.util.Logger;
import com.bc.install.InstalledApp;
import com.bc.install.store.InstalledAppStore;

import java.util.ArrayList;
import java.util.List;

// 检查已安装应用
class AdCacheManager$7 implements Runnable {
    final long timestamp;
    final AdCacheManager manager;

    AdCacheManager$7(AdCacheManager manager, long timestamp) {
        this.manager = manager;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        try {
            List<InstalledApp> installApps = InstalledAppStore.getInstance(this.manager.context).getAll();
            // A null or empty store result skips the checks entirely.
            if (installApps != null && installApps.size() > 0) {
                // The loop iterates over a copy, so changes to the list the store returned do not
                // disturb this loop.
                List<InstalledApp> installedApps = new ArrayList();
                installedApps.addAll(installApps);
                for (InstalledApp installedApp : installedApps) {
                    AdCacheManager.checkInstalled(this.manager, installedApp, this.timestamp);
                }
            }
        } catch (Exception e) {
            Logger.e("AdCacheManager", "checkInstalled Exception: " + e);
        }
    }
}
