/*
 * Ad action listener for another detail flow that reports codes in the 503xx range for one ad.
 * showWitch, showInput and showDetailFailed do nothing.
 */
package com.bc.cache;

import com.bc.aidl.IAdActionListener$Stub;
import com.bc.loader.AdInfo;

class AdCacheManager$19 extends IAdActionListener$Stub {
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$19(AdCacheManager manager, AdInfo adInfo) {
        this.manager = manager;
        this.adInfo = adInfo;
    }

    @Override
    public void showWitch(String witchTime) {
    }

    @Override
    public void showTime(long curTime, long totalTime) {
        AdCacheManager.reportProgress(this.manager, this.adInfo, 50309, curTime, totalTime);
    }

    @Override
    public void showInput() {
    }

    @Override
    public void showDetail() {
        AdCacheManager.reportAction(this.manager, this.adInfo, 50302);
    }

    @Override
    public void showDetailFailed(String errorMessage) {
    }

    @Override
    public void requestDetailResult(boolean status, String errorMessage) {
        // The boolean status becomes result 0 on success or -1 on failure, and the error message
        // is passed along.
        AdCacheManager.reportActionWithResult(this.manager, this.adInfo, 50308, status ? 0 : -1, errorMessage);
    }

    @Override
    public void btnClick(int position) {
        // Position 1 gets the bare 50305. Every other position, including 2, gets 50304 with the
        // position as its result.
        if (position == 1) {
            AdCacheManager.reportAction(this.manager, this.adInfo, 50305);
        } else {
            AdCacheManager.reportActionWithResult(this.manager, this.adInfo, 50304, position, null);
        }
    }

    @Override
    public void autoDownload() {
        AdCacheManager.reportAction(this.manager, this.adInfo, 50306);
    }

    @Override
    public void pendingDownload() {
        AdCacheManager.reportAction(this.manager, this.adInfo, 50307);
    }
}
