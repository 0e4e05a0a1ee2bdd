package com.bc.loader.view;

import android.app.Activity;
import android.view.ViewGroup;

import com.bc.loader.listener.SplashViewListener;

/**
 * AdViewCreator returns a new SplashAd$Builder on each call, so settings from one builder never
 * reach another. Of the two setContainer overloads, only the first also passes the ad's width and
 * height.
 */
public interface SplashView$Builder {
        /**
         * 设置广告位id
         *
         * @param posId id
         */
        void setPosId(String posId);

        /**
         * 设置要展示此广告的Activity
         *
         * @param activity Activity
         */
        void setActivity(Activity activity);

        /**
         * 设置承载广告的父容器及广告的尺寸
         *
         * @param container 父容器
         * @param width     宽
         * @param height    高
         */
        void setContainer(ViewGroup container, int width, int height);


        /**
         * 设置承载广告的父容器
         *
         * @param container 父容器
         */

        void setContainer(ViewGroup container);


        /**
         * 设置超时时间，单位毫秒
         *
         * @param timeoutMillis 超时时间
         */
        void setTimeout(long timeoutMillis);


        /**
         * 是否展示SDK自带的“跳过”按钮。
         */
        void showSDKSkip(boolean show);

        /**
         * 是否展示SDK自带的“倒计时”按钮。
         */
        void showCountdown(boolean show);

        /**
         * 是否全屏
         *
         * @param fullscreen 是否全屏
         */
        void setFullscreen(boolean fullscreen);


        /**
         * 设置页面监听器
         *
         * @param listener 监听器
         */
        void setListener(SplashViewListener listener);


        /**
         * 构建一个SplashView
         *
         * @return SplashView
         */
        SplashView build();
    }
