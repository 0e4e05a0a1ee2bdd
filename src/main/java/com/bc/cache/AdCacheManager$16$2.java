/*
 * Ad action listener passed to the web view activity for the same ad as its creating callback.
 * Each non-empty method sends one fixed report code for that ad: progress carries the current and
 * total time, and a button click carries its position. showWitch, requestDetailResult,
 * autoDownload and pendingDownload do nothing here.
 */
package com.bc.cache;

import com.bc.aidl.IAdActionListener$Stub;

class AdCacheManager$16$2 extends IAdActionListener$Stub {
    final AdCacheManager$16 urlCallback;

    AdCacheManager$16$2(AdCacheManager$16 urlCallback) {
        this.urlCallback = urlCallback;
    }

    @Override
    public void showWitch(String witchTime) {
    }

    @Override
    public void showTime(long curTime, long totalTime) {
        AdCacheManager.reportProgress(this.urlCallback.manager, this.urlCallback.adInfo, 50109, curTime, totalTime);
    }

    @Override
    public void showInput() {
        AdCacheManager.reportAction(this.urlCallback.manager, this.urlCallback.adInfo, 50110);
    }

    @Override
    public void showDetail() {
        AdCacheManager.reportAction(this.urlCallback.manager, this.urlCallback.adInfo, 50102);
    }

    @Override
    public void showDetailFailed(String errorMessage) {
        AdCacheManager.reportAction(this.urlCallback.manager, this.urlCallback.adInfo, 50103);
    }

    @Override
    public void requestDetailResult(boolean status, String errorMessage) {
    }

    @Override
    public void btnClick(int position) {
        // The position goes into the result field with no message, e.g. position 2 produces report
        // 50104 with result 2.
        AdCacheManager.reportActionWithResult(this.urlCallback.manager, this.urlCallback.adInfo, 50104, position, null);
    }

    @Override
    public void autoDownload() {
    }

    @Override
    public void pendingDownload() {
    }
}
