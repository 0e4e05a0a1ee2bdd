/*
 * A job that forwards an event type and an ad record to the SDK wrapper registered in the manager
 * under the ad's name. Afterwards it drops view or activity references from the record, depending
 * on the event type.
 */
package com.bc.cache;

import android.text.TextUtils;

import com.bc.common.TaskDispatcher;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.wrapper.ISDKWrapper;

 class EventDispatchTask extends TaskDispatcher.Job {

    final AdCacheManager owner;
    private int eventType;
    private AdInfo info;

    public EventDispatchTask(AdCacheManager adCacheManager, int i, AdInfo adInfo) {
        super();
        this.owner = adCacheManager;
        this.eventType = i;
        this.info = adInfo;
    }

    @Override
    public Object execute() {
        String adName = this.info.getAdName();
        if (TextUtils.isEmpty(adName)) {
            return null;
        }
        // The wrapper map is keyed by ad name; an unknown name falls through to the error log and
        // a null result.
        ISDKWrapper iSDKWrapper = (ISDKWrapper) this.owner.sdkWrappers.get(adName);
        if (iSDKWrapper != null) {
            try {
                iSDKWrapper.onEvent(this.eventType, this.info);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("AdCacheManager", "exception when onEvent : " + e);
            }
            // Clearing runs even if onEvent threw: type 0 clears the view, type 1 clears both
            // activity and view, and any other type leaves the record untouched.
            if (this.eventType == 0) {
                this.info.clearView();
            }
            if (this.eventType == 1) {
                this.info.clearActivity();
                this.info.clearView();
            }
            return this.info;
        }
        Logger.error("Lumen sdk can not support " + adName);
        return null;
    }
}
