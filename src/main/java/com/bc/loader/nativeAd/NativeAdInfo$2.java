/*
 * Click handler for a native ad's view. It throttles repeated clicks through the lastClickTime
 * kept on the NativeAdInfo, then passes the recorded touch coordinates to performClick and
 * notifies the ad's listener.
 */
package com.bc.loader.nativeAd;

import android.view.View;

import com.bc.common.util.Logger;
import com.bc.loader.TouchPoints;

class NativeAdInfo$2 implements View.OnClickListener {
    final NativeAdInfo adInfo;

    NativeAdInfo$2(NativeAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void onClick(View view) {
        long currentTimeMillis = System.currentTimeMillis();
        // A click within 2000 ms of the last accepted one is only logged. For example, a last
        // click at 10000 and a new one at 11500 differ by 1500, so the new one is dropped.
        // Math.abs also drops a click when the clock has gone back by less than 2 s.
        if (Math.abs(currentTimeMillis - this.adInfo.lastClickTime) < 2000L) {
            Logger.log(this.adInfo.tag, "click too fast");
        } else {
            this.adInfo.lastClickTime = currentTimeMillis;
            // Two TouchPoints are built from the ad's stored down/up coordinates, the first set
            // and then the second set.
            this.adInfo.performClick(null, view, new TouchPoints(this.adInfo.downX, this.adInfo.downY, this.adInfo.upX, this.adInfo.upY), new TouchPoints(this.adInfo.downX2, this.adInfo.downY2, this.adInfo.upX2, this.adInfo.upY2));
            if (this.adInfo.listener != null) {
                this.adInfo.listener.onAdClicked(view, this.adInfo);
            }

        }
    }
}
