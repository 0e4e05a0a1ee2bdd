/*
 * Records the current process as the active one in shared preferences. If the stored pid is
 * positive and differs from this process, that pid and its saved time go to the manager first.
 * Both values are then overwritten and the manager is notified.
 */
package com.bc.cache;

import android.os.Process;

import com.bc.common.util.Logger;
import com.bc.utils.SharedPreferencesUtils;

class AdCacheManager$9 implements Runnable {

    final AdCacheManager owner;
    AdCacheManager$9(AdCacheManager adCacheManager) {
        super();
        this.owner = adCacheManager;
    }

    @Override
    public void run() {
        long lastPid = SharedPreferencesUtils.getLongSP(this.owner.context, "active_pid", 0L);
        long myPid = Process.myPid();
        if (lastPid > 0 && lastPid != myPid) {
            long lastActiveTime = SharedPreferencesUtils.getLongSP(this.owner.context, "active_time", 0L);
            Logger.debug("AdCacheManager", "aTime " + lastActiveTime);
            AdCacheManager.handlePreviousSession(this.owner, lastPid, lastActiveTime);
        }
        // Stored in seconds, since the millisecond field is divided by 1000 with truncation; for
        // example 1500999 ms becomes 1500.
        SharedPreferencesUtils.putLongSP(this.owner.context, "active_time", this.owner.activeTimeMillis / 1000);
        SharedPreferencesUtils.putLongSP(this.owner.context, "active_pid", myPid);
        this.owner.onActiveRecorded();
    }
}
