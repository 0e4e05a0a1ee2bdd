/*
 * Configuration contract for a splash ad reported through a SpecificSplashViewListener. Callers
 * set the placement, activity, container, timeout, skip and countdown visibility, and the
 * listener; build then returns a SplashAd directly.
 */
package com.bc.loader.view;

import android.app.Activity;
import android.view.ViewGroup;

import com.bc.loader.listener.SpecificSplashViewListener;
import com.bc.loader.splash.SplashAd;

public interface SpecificSplashView$Builder {
        void setPosId(String posId);

        void setActivity(Activity activity);

        void setContainer(ViewGroup container);

        void setTimeout(long timeoutMillis);

        /**
         * 是否展示SDK自带的“跳过”按钮。
         */
        void showSDKSkip(boolean show);

        /**
         * 是否展示SDK自带的“倒计时”按钮。
         */
        void showCountdown(boolean show);

        void setListener(SpecificSplashViewListener listener);

        SplashAd build();

    }
