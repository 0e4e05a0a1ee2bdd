/*
 * Thread that waits half a second and then opens the dialog activity in a new task. It passes a
 * binder listener built on itself, so the dialog's buttons reach this thread's manager, type and
 * ad.
 */
package com.bc.cache;

import android.content.Intent;
import android.os.Bundle;

import com.bc.activities.CloverDialogActivity;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.utils.BundleUtil;

// 延迟弹出移动网络下载提示框
class AdCacheManager$2 extends Thread {
    final int type;
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$2(AdCacheManager manager, int type, AdInfo adInfo) {
        this.manager = manager;
        this.type = type;
        this.adInfo = adInfo;
    }

    @Override
    public void run() {
        try {
            // An interruption or other failure during the sleep is swallowed, and the dialog still
            // opens.
            Thread.sleep(500);
        } catch (Throwable th) {
        }
        try {
            Intent intent = new Intent(this.manager.context, CloverDialogActivity.class);
            Bundle data = new Bundle();
            BundleUtil.putBinder(data, "binder_listener", new AdCacheManager$12$1(this));
            intent.putExtras(data);
            // Needed because the intent is started from the manager's context rather than an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.manager.context.startActivity(intent);
        } catch (Throwable th2) {
            Logger.e("AdCacheManager", "showPromptDialog Throwable :" + th2);
        }
    }
}
