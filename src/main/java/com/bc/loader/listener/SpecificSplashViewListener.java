package com.bc.loader.listener;

/**
 * 除了SplashListener的方法外，下面的方法需要广告方进行API对接。
 */
public interface SpecificSplashViewListener extends SplashListener {
    /**
     * 开始展现广告。
     * 必须调用handle.setContainer来装载广告外层视图。
     *
     * @param handle  本次展现广告的标记。
     * @param sdkName sdk的tag，用于区分sdk。
     */
    void onAdShow(SpecificSplashViewListener$AdShowHandle handle, String sdkName);
}
