/*
 * Receives the landing url for one ad and opens it. http and https urls go to the in-app web view
 * activity. Before the start, the ad is added to AdInfoCache, and the intent extras carry the ad's
 * uuid plus two binder listeners. Any other non-empty url goes straight to UrlLauncher. If
 * building or starting the activity throws, failure 50103 is reported and UrlLauncher is used as
 * well.
 */
package com.bc.cache;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bc.activities.CloverWebViewActivity;
import com.bc.activities.details.cache.AdInfoCache;
import com.bc.common.util.UrlLauncher;
import com.bc.loader.AdInfo;
import com.bc.utils.BundleUtil;
import com.bc.wrapper.UrlCallback;

// url生成回调监听
class AdCacheManager$16 implements UrlCallback {
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$16(AdCacheManager manager, AdInfo adInfo) {
        this.manager = manager;
        this.adInfo = adInfo;
    }

    @Override
    public void onUrlResult(String url) {
        // A null or empty url is ignored with no report.
        if (!TextUtils.isEmpty(url)) {
            // The prefix test is case-sensitive, so a url beginning with HTTPS: goes to
            // UrlLauncher instead.
            if (url.startsWith("https:") || url.startsWith("http:")) {
                boolean[] touchReport;
                boolean[] listenReport;
                try {
                    AdCacheManager.reportAction(this.manager, this.adInfo, 50101);
                    Intent intent = new Intent(this.manager.context, CloverWebViewActivity.class);
                    Bundle data = new Bundle();
                    data.putString("uuid", this.adInfo.getUUID());
                    AdInfoCache.getInstance().add(this.adInfo);
                    // New flags are made for each opened page, so each page's listener records its
                    // once-only statuses independently.
                    touchReport = new boolean[]{false};
                    listenReport = new boolean[]{false};
                    BundleUtil.putBinder(data, "binder_listener", new AdCacheManager$16$1(this, url, touchReport, listenReport));
                    BundleUtil.putBinder(data, "binder_ad_action_listener", new AdCacheManager$16$2(this));
                    intent.putExtras(data);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an
                    // activity from a non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.manager.context.startActivity(intent);
                    // Status 29 is recorded only if startActivity returned without throwing.
                    this.manager.recordStatus(29, this.adInfo);
                } catch (Exception e) {
                    // Reports result 1 with a fixed message before falling back to the external
                    // launcher.
                    AdCacheManager.reportActionWithResult(this.manager, this.adInfo, 50103, 1, "catch Exception");
                    UrlLauncher.launch(this.manager.context, url);
                    e.printStackTrace();
                }
            } else {
                UrlLauncher.launch(this.manager.context, url);
            }
        }
    }
}
