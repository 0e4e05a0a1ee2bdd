package com.bc.cache;

import android.text.TextUtils;

import com.bc.loader.AdInfo;
import com.bc.loader.CloverApi;
import com.bc.loader.CloverApi$AdCallback;
import com.bc.common.util.Logger;
import com.bc.wrapper.AdRequestCallback;
import com.bc.wrapper.AdResponse;

import java.util.List;

/**
 * Callback for one ad request that turns an AdResponse into a result or a failure for the caller's
 * AdCallback, keyed by requestKey. A null response reports a blank AdInfo with status 4 and fails.
 * An unsuccessful response builds an AdInfo from the response fields, reports it as a request
 * failure and wraps the error message in a PendingItem. The chosen payload is then dispatched by
 * its runtime type: a List is delivered as ads and each ad is reported with status 3, while a
 * Boolean, PendingItem or String becomes a failure message.
 */
class AdCacheManager$4 implements AdRequestCallback {
    final CloverApi$AdCallback callback;
    final String requestKey;
    final String adPosId;
    final AdCacheManager manager;

    AdCacheManager$4(AdCacheManager manager, CloverApi$AdCallback callback, String requestKey, String adPosId) {
        this.manager = manager;
        this.callback = callback;
        this.requestKey = requestKey;
        this.adPosId = adPosId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResult(AdResponse adResponse) {
        Object pItem;
        if (adResponse == null) {
            // The reported AdInfo is blank, with no UUID generated, because a null response
            // carries no ad fields to copy.
            this.manager.reportAdInfo(4, new AdInfo(CloverApi.getInstance()));
            this.manager.notifyFailure(this.callback, this.requestKey, "request failed");
            return;
        }
        if (adResponse.isSuccess()) {
            pItem = adResponse.getResult();
        } else {
            Logger.e("AdCacheManager", "ad response failed: " + adResponse.toString());
            AdInfo adInfo = new AdInfo(CloverApi.getInstance());
            // A fresh UUID is generated so the failure report has an identity even though no ad
            // was served.
            adInfo.generateUUID();
            adInfo.setAdName(adResponse.getAdName());
            adInfo.setAdPosId(adResponse.getAdPosId());
            adInfo.setAdLocalPosId(adResponse.getAdLocalPosId());
            adInfo.setAdType(adResponse.getAdType());
            String code = adResponse.getAdChannelCode();
            // The channel is 112 only when the code equals "112"; null, empty or any other code,
            // e.g. "101", gives 106.
            int channel = (TextUtils.isEmpty(code) || !code.equals("112")) ? 106 : 112;
            AdCacheManager.reportRequestFail(this.manager, 4, adInfo, "request_fail:" + adResponse.getErrorMessage(), channel);
            pItem = new AdCacheManager$PendingItem(this.manager, adResponse.getErrorMessage());
        }
        // A successful response whose result is null, or is of a type not handled below, produces
        // no callback at all.
        if (pItem != null) {
            if (pItem instanceof List) {
                List<AdInfo> list = (List) pItem;
                Logger.i("AdCacheManager", "####AdRequestWrapperNotify.onResult [result instanceof List] AdPosId:" + this.adPosId + " callBack:" + this.callback + " this:" + this);
                // Listeners get the list before the per-ad reports run.
                AdCacheManager.notifyResult(this.manager, this.callback, this.requestKey, list);
                if (list != null) {
                    for (AdInfo info : list) {
                        this.manager.reportAdInfo(3, info);
                    }
                }
            } else if (pItem instanceof Boolean) {
                // Any Boolean, true or false, is treated as failure.
                this.manager.notifyFailure(this.callback, this.requestKey, "try all ads not get ad.");
            } else if (pItem instanceof AdCacheManager$PendingItem) {
                AdCacheManager$PendingItem item = (AdCacheManager$PendingItem) pItem;
                // The error message is stored in the PendingItem's url field and passed on from
                // there as the failure text.
                Logger.i("AdCacheManager", "[ResultInfo]" + item.url);
                this.manager.notifyFailure(this.callback, this.requestKey, item.url);
            } else if (pItem instanceof String) {
                String str = (String) pItem;
                this.manager.notifyFailure(this.callback, this.requestKey, str);
            }
        }
    }
}
