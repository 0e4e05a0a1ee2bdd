/*
 * Builds JavaScript calls on the page's `mobile` object and runs them in a WebView. Public helpers
 * turn native data into arguments: JSON built from an InitConfig, an rtnCode/rtnMsg pair, or plain
 * strings. They pass through overloaded doMethodToJs variants that quote each argument with
 * JSONObject.quote. All paths end in the two-argument doMethodToJs, which runs the script. Empty
 * input or a null view only gets a debug log, and thrown errors are caught and logged rather than
 * passed to the caller.
 */
package com.bc.activities.details.JsAndroidTrans;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bc.common.Device;
import com.bc.common.util.Logger;

import org.json.JSONObject;

public class AndroidCallJsUtils {

    private static final String TAG = "AndroidCallJsUtils";

    public static void androidCallBack(WebView webView) {
        // The string overload turns empty params into no argument, so the page runs
        // mobile.androidKeyBack().
        doMethodToJs(webView, "androidKeyBack", "");
    }

    /**
     * This is a non-static inner class, so creating one needs an enclosing AndroidCallJsUtils
     * instance. getInitConfigParams ignores the callFrom and isSilentOpen fields and writes fixed
     * values instead.
     */
    public class InitConfig {
        public String isAutoDown;
        public String showInstallUi;
        public String showGuideUi;
        public String callFrom;
        public String fromPkgName;// 来源包名
        public String isSilentInstall;
        public String appName;
        public String isSilentOpen;
        public String apkStatus;// APK的状态
        public String isPreload;
        public String delayTime;
        public String showProgress;
        public String guideUiTime;
        public String installerMiniTime;
        public String moblieNetworkDirectDownload;
        public String pkgSize;// 包大小
    }

    public static void jsInitParams(WebView webView, InitConfig initConfig) {
        // Goes through the four-argument overload, giving mobile.androidCallback(
        // "getInitParams","<quoted JSON>" , '').
        doMethodToJs(webView, "androidCallback", "getInitParams", getInitConfigParams(initConfig));
    }

    /**
     * Copies the config fields into JSON. It adds versionCode "10003", callFrom "sdk",
     * isSilentOpen "0" and phoneSolution from getManufactor. A null field drops its key, because
     * JSONObject.put with a null value removes the mapping.
     */
    private static JSONObject getInitConfigParams(InitConfig initConfig) {
        JSONObject jsonObject = new JSONObject();
        // If initConfig is null, the first field read throws inside this try. The error is logged
        // and an empty object is returned.
        try {
            jsonObject.put("isAutoDown", initConfig.isAutoDown);
            jsonObject.put("showInstallUi", initConfig.showInstallUi);
            jsonObject.put("showGuideUi", initConfig.showGuideUi);
            jsonObject.put("versionCode", "10003");
            jsonObject.put("callFrom", "sdk");
            jsonObject.put("fromPkgName", initConfig.fromPkgName);
            jsonObject.put("isSilentInstall", initConfig.isSilentInstall);
            jsonObject.put("appName", initConfig.appName);
            jsonObject.put("phoneSolution", getManufactor());
            jsonObject.put("isSilentOpen", "0");
            jsonObject.put("apkStatus", initConfig.apkStatus);
            jsonObject.put("isPreload", initConfig.isPreload);
            jsonObject.put("delayTime", initConfig.delayTime);
            jsonObject.put("showProgress", initConfig.showProgress);
            jsonObject.put("guideUiTime", initConfig.guideUiTime);
            jsonObject.put("installerMiniTime", initConfig.installerMiniTime);
            jsonObject.put("moblieNetworkDirectDownload", initConfig.moblieNetworkDirectDownload);
            jsonObject.put("pkgSize", initConfig.pkgSize);

            Logger.debug(TAG, "[getInitConfigParams][jsonObject]" + jsonObject);
        } catch (Throwable throwable) {
            Logger.error(TAG, "[getJsonObj][Throwable]" + throwable);
        }
        return jsonObject;
    }

    /**
     * Produces {"rtnCode":…,"rtnMsg":…}. A null argument leaves its key out.
     */
    private static JSONObject getJsonObj(String rtnCode, String rtnMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rtnCode", rtnCode);
            jsonObject.put("rtnMsg", rtnMsg);
            Logger.debug(TAG, jsonObject + "   " + jsonObject.toString());
        } catch (Throwable throwable) {
            Logger.error(TAG, "[getJsonObj][Throwable]" + throwable);
        }
        return jsonObject;
    }

    /**
     * Returns Build.MANUFACTURER unless the ro.build.uiversion property contains "360ui", ignoring
     * case. For example, "360UI V3" lowercases to "360ui v3", matches, and yields "360".
     */
    private static String getManufactor() {
        String manufactureName = android.os.Build.MANUFACTURER;
        String prop = Device.getSystemProperty("ro.build.uiversion", "");
        if (!TextUtils.isEmpty(prop) && prop.toLowerCase().contains("360ui")) {
            manufactureName = "360";
        }
        return manufactureName;
    }

    public static void jsDownloadEnd(WebView webView, String rtnCode, String rtnMsg) {
        // The JSON is sent as one quoted string, so the page gets text to parse rather than an
        // object.
        doMethodToJs(webView, "downloadEnd", getJsonObj(rtnCode, rtnMsg));
    }

    public static void jsInstallEnd(WebView webView, String rtnCode, String rtnMsg) {
        doMethodToJs(webView, "installEnd", getJsonObj(rtnCode, rtnMsg));
    }

    public static void jsDownloadStatus(WebView webView, String status) {
        // A null or empty status becomes mobile.downStatusByAndroid() with no argument.
        doMethodToJs(webView, "downStatusByAndroid", status);
    }

    public static void jsGetDownloadProgress(WebView webView, String downloadProgress) {
        doMethodToJs(webView, "getDownloadProgress", downloadProgress);
    }

    public static void jsCallback(WebView webView, String methodName, String param) {
        jsCallback(webView, methodName, param, "");
    }

    /**
     * String.valueOf turns a null argument into the text "null". quote escapes quotes and
     * backslashes so each value stays one JS string. For example, ("a", "x\"y", "") becomes
     * mobile.androidCallback("a","x\"y","").
     */
    public static void jsCallback(WebView webView, String methodName, String param, String params) {
        // 以 "," 分隔，调用时作为 js 的多个字符串参数
        String javaScript = "javascript:mobile.androidCallback("
                + JSONObject.quote(String.valueOf(methodName)) + ","
                + JSONObject.quote(String.valueOf(param)) + ","
                + JSONObject.quote(String.valueOf(params)) + ")";
        Logger.debug(TAG, "[doMethodToJs]" + javaScript);
        doMethodToJs(webView, javaScript);
    }

    /**
     * @param jsonObjectParams exp: {
     *                         "a" : 1, "b": "b"
     *                         }
     */
    private static void doMethodToJs(WebView webView, String methodName, JSONObject jsonObjectParams) {
        // An empty method name or null JSON skips the call; only a debug log is written.
        if (TextUtils.isEmpty(methodName)) {
            Logger.debug(TAG, "[doMethodToJs][method is empty]");
        } else if (jsonObjectParams == null) {
            Logger.debug(TAG, "[doMethodToJs][jsonObject is empty]");
        } else {
            String javaScript = "javascript:mobile." + methodName + "("
                    + JSONObject.quote(jsonObjectParams.toString()) + ")";
            Logger.debug(TAG, "[doMethodToJs]" + javaScript + "[params]" + jsonObjectParams);
            doMethodToJs(webView, javaScript);
        }
    }

    private static void doMethodToJs(WebView webView, String methodName, String jsonStrParams, JSONObject jsonObjectParams) {
        if (TextUtils.isEmpty(methodName)) {
            Logger.debug(TAG, "[doMethodToJs][method is empty]");
        } else if (jsonObjectParams == null) {
            Logger.debug(TAG, "[doMethodToJs][jsonObject is empty]");
        } else {
            // The third JS argument is always the empty literal ''.
            String javaScript = "javascript:mobile." + methodName + "( "
                    + JSONObject.quote(String.valueOf(jsonStrParams)) + ","
                    + JSONObject.quote(jsonObjectParams.toString()) + " , '')";
            Logger.debug(TAG, "[doMethodToJs]" + javaScript);
            doMethodToJs(webView, javaScript);
        }
    }

    private static void doMethodToJs(WebView webView, String methodName, String params) {
        if (TextUtils.isEmpty(methodName)) {
            Logger.debug(TAG, "[doMethodToJs][method is empty]");
        } else {
            // A null params becomes "", so the check below emits "()" instead of quoting "null".
            if (TextUtils.isEmpty(params)) {
                params = "";
            }
            String paramStr = TextUtils.isEmpty(params) ? "()" : "(" + JSONObject.quote(params) + ")";
            String javaScript = "javascript:mobile." + methodName + paramStr;
            Logger.debug(TAG, "[doMethodToJs]" + javaScript);
            doMethodToJs(webView, javaScript);
        }
    }

    /**
     * Final sink for every overload, which all pass a script starting with "javascript:".
     */
    private static void doMethodToJs(WebView webView, String javaScript) {
        if (TextUtils.isEmpty(javaScript)) {
            Logger.debug(TAG, "[doMethodToJs][jsParams is empty]");
        } else if (webView == null) {
            Logger.debug(TAG, "[doMethodToJs][webView is null]");
        } else {
            try {
                Logger.debug(TAG, "[doMethodToJs]" + javaScript);
                // evaluateJavascript exists from API 19, one above JELLY_BEAN_MR2. Older devices
                // load the script as a javascript: URL instead. The returned value is ignored.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webView.evaluateJavascript(javaScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } else {
                    webView.loadUrl(javaScript);
                }
            } catch (Throwable throwable) {
                Logger.error(TAG, "[doMethodToJs][Throwable]" + throwable);
            }
        }
    }

    /**
     * Returns true only for exactly "1". null, "", " 1" and "true" all give false.
     */
    public static boolean getResult(String flg) {
        if (TextUtils.isEmpty(flg) || !"1".equals(flg)) {
            return false;
        } else {
            return true;
        }
    }
}
