/*
 * Ad action listener that turns detail-page callbacks for one ad into report codes in the 502xx
 * range, using the manager's static reporters. showInput and requestDetailResult do nothing.
 */
package com.bc.cache;

import com.bc.aidl.IAdActionListener$Stub;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;

class AdCacheManager$18 extends IAdActionListener$Stub {
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$18(AdCacheManager manager, AdInfo adInfo) {
        this.manager = manager;
        this.adInfo = adInfo;
    }

    @Override
    public void showWitch(String witchTime) {
        // Stays -1 when the text is null or not an integer, e.g. "720" reports 720, while "abc"
        // logs the error and reports -1.
        int width = -1;
        try {
            width = Integer.valueOf(witchTime).intValue();
        } catch (Exception e) {
            Logger.e("AdCacheManager", "showWitch Exception:" + e);
        }
        AdCacheManager.reportActionWithResult(this.manager, this.adInfo, 50208, width, null);
    }

    @Override
    public void showTime(long curTime, long totalTime) {
        AdCacheManager.reportProgress(this.manager, this.adInfo, 50209, curTime, totalTime);
    }

    @Override
    public void showInput() {
    }

    @Override
    public void showDetail() {
        AdCacheManager.reportAction(this.manager, this.adInfo, 50202);
    }

    @Override
    public void showDetailFailed(String errorMessage) {
        AdCacheManager.reportAction(this.manager, this.adInfo, 50203);
    }

    @Override
    public void requestDetailResult(boolean status, String errorMessage) {
    }

    @Override
    public void btnClick(int position) {
        // Position 2 sends nothing, and 1 sends the bare 50205. Any other position, e.g. 0 or 3,
        // sends 50204 with the position as its result.
        if (position == 2) {
        } else if (position == 1) {
            AdCacheManager.reportAction(this.manager, this.adInfo, 50205);
        } else {
            AdCacheManager.reportActionWithResult(this.manager, this.adInfo, 50204, position, null);
        }
    }

    @Override
    public void autoDownload() {
        // The automatic and pending download notifications each map to their own fixed code, 50206
        // and 50207.
        AdCacheManager.reportAction(this.manager, this.adInfo, 50206);
    }

    @Override
    public void pendingDownload() {
        AdCacheManager.reportAction(this.manager, this.adInfo, 50207);
    }
}
