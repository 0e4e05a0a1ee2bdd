/*
 * Binder dialog contract for a mobile-network download prompt about one url. The texts come from
 * the manager's context. OK starts downloading that url through the manager's downloader and logs
 * the ad's uuid, and cancel reports code 50106 for the ad.
 */
package com.bc.cache;

import com.bc.aidl.IAlertDialogInterface$Stub;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.loader.R$string;

class AdCacheManager$3 extends IAlertDialogInterface$Stub {
    final String url;
    final AdInfo adInfo;
    final AdCacheManager manager;

    AdCacheManager$3(AdCacheManager manager, String url, AdInfo adInfo) {
        this.manager = manager;
        this.url = url;
        this.adInfo = adInfo;
    }

    @Override
    public String getMessage() {
        return this.manager.context.getString(R$string.bcad_mobile_network_download_alert);
    }

    @Override
    public String getOkBtnText() {
        return this.manager.context.getString(R$string.bcad_button_continue);
    }

    @Override
    public String getCancelBtnText() {
        return this.manager.context.getString(R$string.bcad_button_cancel);
    }

    @Override
    public void onClickOk() {
        // Unlike the prompt built on the delay thread, OK here starts the url download directly
        // instead of calling continueDownload.
        this.manager.downloader.startDownload(this.url, this.adInfo);
        Logger.i("AdCacheManager", "requestDownload. id:" + this.adInfo.getUUID());
    }

    @Override
    public void onClickCancel() {
        AdCacheManager.reportAction(this.manager, this.adInfo, 50106);
    }
}
