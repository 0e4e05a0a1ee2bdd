/*
 * Binder-side dialog contract for the mobile-network download prompt. The three text getters read
 * localized strings from the manager's context, reached through the thread object that created it.
 * OK resumes the download with that thread's type and ad, and cancel reports code 10133 for the
 * ad.
 */
package com.bc.cache;

import com.bc.aidl.IAlertDialogInterface$Stub;
import com.bc.loader.R$string;

class AdCacheManager$12$1 extends IAlertDialogInterface$Stub {
    /**
     * All state is read from this thread object at call time; the listener keeps no copy of the
     * type or the ad.
     */
    final AdCacheManager$2 dialogThread;

    AdCacheManager$12$1(AdCacheManager$2 dialogThread) {
        this.dialogThread = dialogThread;
    }

    @Override
    public String getMessage() {
        return this.dialogThread.manager.context.getString(R$string.bcad_mobile_network_download_alert);
    }

    @Override
    public String getOkBtnText() {
        return this.dialogThread.manager.context.getString(R$string.bcad_button_continue);
    }

    @Override
    public String getCancelBtnText() {
        return this.dialogThread.manager.context.getString(R$string.bcad_button_cancel);
    }

    @Override
    public void onClickOk() {
        this.dialogThread.manager.continueDownload(this.dialogThread.type, this.dialogThread.adInfo);
    }

    @Override
    public void onClickCancel() {
        AdCacheManager.reportAction(this.dialogThread.manager, this.dialogThread.adInfo, 10133);
    }
}
