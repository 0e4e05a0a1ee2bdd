/*
 * Exposes native methods that page JavaScript can call through a WebView JavaScript interface.
 * Each annotated method logs the call and forwards it to the IjsCallback set by setCallback. Most
 * map to a named action string; a few map to dedicated callback methods. Calls arrive on the
 * WebView's bridge thread, not the UI thread, so callback implementations that touch views must
 * switch threads.
 */
package com.bc.activities.details.JsAndroidTrans;

import android.webkit.JavascriptInterface;

import com.bc.common.util.Logger;

/**
 * <p>供 js 调用的 Android 接口，实现安卓和js之间作方法调用</p>
 */

public class JsCallAndroidInfo {
    private final String TAG = "JsCallAndroid";

    /**
     * <p>回调接口</p><p/>
     *
     * IjsCallback主要作Android和js通信的代码编写
     *
     */
    public interface IjsCallback {
        /**
         * commFlag names the page action, for example "getApkStatus"; param carries the page's
         * string argument.
         */
        void jsCallback(String commFlag, String param);

        void jsCallback(String commFlag);

        /**
         * 点击功能
         */
        void jsCallClick();


        /**
         * 打开应用
         * @param packageName
         */
        void openApp(String packageName);

        /**
         * 显示哪个页面
         * @param which
         */
        void showWhich(String which);
        /**
         * 安装apk
         */
        void jsCallInstall();

        void launchMiniPro(String appid,String type, String path, String extraData);
    }

    /**
     * Must be called before the page invokes any method other than jsLog, since each of those
     * dereferences callback without a null check.
     */
    public void setCallback(IjsCallback callback) {
        this.callback = callback;
    }

    private IjsCallback callback;

    @JavascriptInterface
    public void getInitParams() {
        Logger.debug(TAG, "call " + "getInitParams");
        callback.jsCallback("getInitParams");
    }

    @JavascriptInterface
    public void getApkStatus(String param) {
        Logger.debug(TAG, "call " + "getApkStatus" + " : param = " + param);
        callback.jsCallback("getApkStatus", param);
    }

    @JavascriptInterface
    public void autoDownload() {
        Logger.debug(TAG, "call " + "autoDownload");
        callback.jsCallback("autoDownload");
    }

    /**
     * downloadStart and downloadPause both reach jsCallClick, so the callback receives the same
     * call for either.
     */
    @JavascriptInterface
    public void downloadStart() {
        Logger.debug(TAG, "call downloadStart");
        callback.jsCallClick();
    }

    @JavascriptInterface
    public void downloadPause() {
        Logger.debug(TAG, "call downloadPause");
        callback.jsCallClick();
    }

    @JavascriptInterface
    public void getNetStatus() {
        Logger.debug(TAG, "call " + "getNetStatus");
        callback.jsCallback("getNetStatus");
    }

    /**
     * Page code selects this overload or the no-argument one by how many arguments it passes.
     */
    @JavascriptInterface
    public void getNetStatus(String params) {
        Logger.debug(TAG, "call " + "getNetStatus" + " , params = " + params);
        callback.jsCallback("getNetStatus", params);
    }

    @JavascriptInterface
    public void openApk(String androidPkgName) {
        Logger.debug(TAG, "call openApk type = " + androidPkgName);
        callback.openApp(androidPkgName);
    }

    @JavascriptInterface
    public void goBack() {
        Logger.debug(TAG, "call " + "goBack");
        callback.jsCallback("goBack");
    }

    @JavascriptInterface
    public void showWhich(String which){
        Logger.debug(TAG,"call "+"showWhich"+" , [pageIndex]"+which);
        callback.showWhich(which);
    }
    /**
     * 安装apk
     */
    @JavascriptInterface
    public void install(){
        Logger.debug(TAG,"call "+"install");
        callback.jsCallInstall();
    }

    /**log
     *@param param
     */
    @JavascriptInterface
    public void jsLog(String param) {
        // Only logs, so it works even when no callback is set.
        Logger.debug(TAG,"[jsLog]"+param);
    }

    /**
     * 启动小程序
     */
    @JavascriptInterface
    public void launchMiniPro(String appid,String type, String path, String extraData ){
        Logger.debug(TAG,"call "+"launchMiniPro");
        callback.launchMiniPro(appid,type,path,extraData);
    }

    @JavascriptInterface
    public void isSupportMiniPro(String param){
        Logger.debug(TAG,"call "+"isSupportMiniPro");
        // Sends the page's param with the action name "isSupportMiniPro" through the generic
        // jsCallback.
        callback.jsCallback("isSupportMiniPro",param);
    }
}
