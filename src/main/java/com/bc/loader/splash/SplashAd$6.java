/*
 * Click handler for a splash ad view. It accepts only the first click made while the ad is
 * clickable, then reports that click to the listener and to the AdInfo.
 */
package com.bc.loader.splash;

import android.view.View;

import com.bc.loader.AdInfo;

class SplashAd$6 implements View.OnClickListener {
    final SplashAd splashAd;
    final AdInfo adInfo;
    final View adView;

    SplashAd$6(SplashAd splashAd, AdInfo adInfo, View adView) {
        this.splashAd = splashAd;
        this.adInfo = adInfo;
        this.adView = adView;
    }

    @Override
    public void onClick(View view) {
        // clicked is set before any callback runs, so any later tap is ignored, including one made
        // while the callbacks run.
        if (this.splashAd.clickable && !this.splashAd.clicked) {
            this.splashAd.clicked = true;
            this.splashAd.handler.removeMessages(2);
            if (this.splashAd.listener != null) {
                this.splashAd.listener.onAdClick();
            }

            // The touch-down and touch-up points recorded on the SplashAd are passed along with
            // the host activity and the clicked ad view.
            this.adInfo.onAdClicked(this.splashAd.activity, this.adView, this.splashAd.touchDown, this.splashAd.touchUp);
        }

    }
}
