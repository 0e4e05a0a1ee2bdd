/*
 * Exposes methods to a WebView page through @JavascriptInterface. These calls arrive on a
 * background thread, so each method that changes UI or account state posts its work to the main
 * looper through a shared handler, while getters read their value and return it on the calling
 * thread. Passport requests are forwarded to AuthClientAdapter together with the page's WebView,
 * and the answer comes back later as a dispatch script carrying the same request id.
 */
package com.opera.android.oupengapi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.opera.android.JsInterface;
import com.opera.android.marketing.GiftClient;
import com.opera.android.settings.SettingsManager;
import com.opera.android.usercenter.AuthClient;
import com.opera.android.usercenter.DrarinoServicesLoginUI;
import com.opera.android.usercenter.UserCenterStatistic;
import com.opera.android.usercenter.UserCenterThirdPartyLoginManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

class DrarinoBrowser extends JsInterface {
    final WebviewUI webview;
    /**
     * Static, so every instance shares the same main-thread handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    DrarinoBrowser(WebviewUI webview) {
        // The assert is checked only when assertions are enabled; otherwise a null is accepted.
        assert (webview != null);
        this.webview = webview;
    }

    @JavascriptInterface
    public void close(final int js) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Runs on the main thread, since it changes the UI.
                webview.toggleVisibility();
            }
        });
    }

    @JavascriptInterface
    public String getUrls() {
        try {
            JSONObject json = new JSONObject();
            json.put("gift_center", GiftClient.getServerUrl());
            return json.toString();
        } catch (JSONException e) {
        }
        return null;
    }

    @JavascriptInterface
    public String getUserInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("username", AuthClient.getInstance().getUserName());
            json.put("pending_credit", AuthClient.getInstance().getCredit());
            json.put("last_logined_thirdparty", UserCenterThirdPartyLoginManager.loadState().getLoginAccount());
            json.put("head_portrait_url", AuthClient.getInstance().getHeadPortraitUrl());
            return json.toString();
        } catch (JSONException e) {
        }
        return null;
    }

    @JavascriptInterface
    public boolean isNightModeOn() {
        return SettingsManager.getInstance().isNightModeOn();
    }

    @JavascriptInterface
    public boolean isOnline() {
        return DeviceInfoUtils.isNetworkAvailable(SystemUtil.getContext());
    }

    @JavascriptInterface
    public void logEvt(final String category, final String label) {
        mainHandler.post(new Runnable() {
            public void run() {
                UserCenterStatistic.logEvent(category, label);
            }
        });
    }

    @JavascriptInterface
    public void passportRequest(final int requestId, final String payload) {
        mainHandler.post(new Runnable() {
            public void run() {
                AuthClientAdapter.getInstance().startPassport(webview.getWebView(), requestId, payload);
            }
        });
    }

    @JavascriptInterface
    public void requestHeadPortrait(final int requestId, final int cameraFirst) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Any non-zero cameraFirst is passed on as true.
                PictureSelector.getInstance().selectPicture(requestId, webview.getWebView(), cameraFirst != 0);
            }
        });
    }

    @JavascriptInterface
    public void requestOpenPage(final String url, final int popup) {
        // A null or empty URL is ignored before anything is posted.
        if (TextUtils.isEmpty(url))
            return;
        mainHandler.post(new Runnable() {
            public void run() {
                DrarinoServicesLoginUI.openPage(url, popup != 0);
            }
        });
    }

    @JavascriptInterface
    public void showToastMessage(final String msg) {
        mainHandler.post(new Runnable() {
            public void run() {
                WebviewUI.showToast(msg);
            }
        });
    }

    @JavascriptInterface
    public void socialShare(String platform, String nickname, String message, String image) {
    }

    @JavascriptInterface
    public void syncClose() {
        // Starts a sync and then hides the view, both on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DrarinoSyncAdapter.syncNow();
                webview.setShown(false);
            }
        });
    }

    @JavascriptInterface
    public void syncEnable(final String type, final boolean enable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DrarinoSyncAdapter.setEnabled(type, enable);
            }
        });
    }

    @JavascriptInterface
    public String syncGetApiPath() {
        return DrarinoSyncAdapter.getPassportUrl();
    }

    @JavascriptInterface
    public String syncGetOperaLinkImportUrl() {
        return DrarinoSyncAdapter.getSyncUrl();
    }

    @JavascriptInterface
    public boolean syncIsEnabled(String type) {
        return DrarinoSyncAdapter.isEnabled(type);
    }

    @JavascriptInterface
    public void updateUserInfoIfNeed(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            final String url = jsonObj.optString("avatar_url");
            if (TextUtils.isEmpty(url))
                return;
            mainHandler.post(new Runnable() {
                public void run() {
                    AuthClient.getInstance().setHeadPortraitUrl(url);
                }
            });
        } catch (JSONException e) {
        }
    }
}
