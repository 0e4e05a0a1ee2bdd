/*
 * Creative-click handler for a native ad. It uses the same 2-second throttle as the plain click
 * handler, but calls performCreativeClick and the listener's onAdCreativeClick.
 */
package com.bc.loader.nativeAd;

import android.view.View;

import com.bc.common.util.Logger;
import com.bc.loader.TouchPoints;

class NativeAdInfo$3 implements View.OnClickListener {
    final NativeAdInfo adInfo;

    NativeAdInfo$3(NativeAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void onClick(View view) {
        long currentTimeMillis = System.currentTimeMillis();
        // lastClickTime is the same field that the plain click handler updates. A creative click
        // within 2 s of a plain click is therefore dropped too, and the reverse also holds.
        if (Math.abs(currentTimeMillis - this.adInfo.lastClickTime) < 2000L) {
            Logger.log(this.adInfo.tag, "click too fast");
        } else {
            // The timestamp is stored before the click is performed, so this click counts toward
            // the throttle even if the later steps fail.
            this.adInfo.lastClickTime = currentTimeMillis;
            this.adInfo.performCreativeClick(null, view, new TouchPoints(this.adInfo.downX, this.adInfo.downY, this.adInfo.upX, this.adInfo.upY), new TouchPoints(this.adInfo.downX2, this.adInfo.downY2, this.adInfo.upX2, this.adInfo.upY2));
            if (this.adInfo.listener != null) {
                this.adInfo.listener.onAdCreativeClick(view, this.adInfo);
            }

        }
    }
}
