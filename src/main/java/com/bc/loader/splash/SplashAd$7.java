/*
 * Skip-button handler for a splash ad. It throttles taps that fall within 2 seconds of each other,
 * reports a CLICK_SKIP dismissal to the listener, and closes the AdInfo at most once.
 */
package com.bc.loader.splash;

import android.view.View;

import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.loader.code.DismissCode;

class SplashAd$7 implements View.OnClickListener {
    final SplashAd splashAd;
    final AdInfo adInfo;

    SplashAd$7(SplashAd splashAd, AdInfo adInfo) {
        this.splashAd = splashAd;
        this.adInfo = adInfo;
    }

    @Override
    public void onClick(View view) {
        long currentTimeMillis = System.currentTimeMillis();
        // lastSkipClickTime is kept apart from the ad-click state. For example, taps at 5000 and
        // 6500 ms differ by 1500, so the second tap is only logged.
        if (Math.abs(currentTimeMillis - this.splashAd.lastSkipClickTime) < 2000L) {
            Logger.log("SplashView", "click bcad_skip too fast");
        } else {
            this.splashAd.lastSkipClickTime = currentTimeMillis;
            this.splashAd.handler.removeMessages(2);
            if (this.splashAd.listener != null) {
                this.splashAd.listener.onAdDismiss(DismissCode.CLICK_SKIP);
            }

            // closed guards onAdClose. Skips spaced more than 2 s apart each reach onAdDismiss,
            // but the AdInfo is closed only once.
            if (!this.splashAd.closed) {
                this.splashAd.closed = true;
                this.adInfo.onAdClose();
            }

        }
    }
}
