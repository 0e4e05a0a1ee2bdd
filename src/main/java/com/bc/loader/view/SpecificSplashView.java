/*
 * Lifecycle contract for a specific splash ad: creation at a given width and height, and notices
 * for custom timer end, custom skip and teardown.
 */
package com.bc.loader.view;

public interface SpecificSplashView {

    /**
     * 创建广告
     */
    void create(int W, int H);


    /**
     * 自定义计时器结束时，回调本方法表示发生了超时
     */
    void onCustomTimerOver();

    /**
     * 在自渲染类广告监听到用户点击了跳过，必须调用本方法通知SDK
     */
    void onCustomSkipClick();

    /**
     * 通知自渲染类广告销毁释放资源
     */
    void onDestroy();
}
