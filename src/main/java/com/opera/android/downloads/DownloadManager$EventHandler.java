package com.opera.android.downloads;

import com.opera.android.tip.BottomTipHiddenEvent;
import com.opera.android.tip.BottomTipManager;

class DownloadManager$EventHandler {
    final DownloadManager manager;

    DownloadManager$EventHandler(DownloadManager manager) {
        this.manager = manager;
    }

    /**
     * Opening the downloads list makes completed tips redundant. Pending entries are dropped and
     * any showing completed tip is hidden.
     */
    public void onShowDownloads(ShowDownloadsFragmentOperation operation) {
        manager.pendingCompletedDownloads.clear();

        BottomTipManager.Type tipType = BottomTipManager.getCurrentType();
        if(tipType == BottomTipManager.Type.LOCAL_DOWNLOAD_FILE_COMPLETED
                || tipType == BottomTipManager.Type.LOCAL_DOWNLOAD_FILES_COMPLETED) {
            BottomTipManager.hide();
        }
    }

    /**
     * Each hidden tip triggers the next pending completed tip, if there is one.
     */
    public void onTipHidden(BottomTipHiddenEvent event) {
        manager.showPendingCompletedTips();
    }
}
