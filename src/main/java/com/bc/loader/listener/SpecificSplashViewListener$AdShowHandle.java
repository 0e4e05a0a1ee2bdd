/*
 * Single-method contract through which a splash-show callback receives the container that will
 * hold the ad's outer view.
 */
package com.bc.loader.listener;

import android.view.ViewGroup;

public interface SpecificSplashViewListener$AdShowHandle {
        /**
         * 在展现广告前，必须调用本方法来装载广告外层视图。
         *
         * @param container 装载广告外层视图的容器。
         */
        void setContainer(ViewGroup container);
    }
