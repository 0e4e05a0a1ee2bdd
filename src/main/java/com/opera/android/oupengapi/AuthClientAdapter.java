/*
 * Connects a web page's passport requests to DrarinoPassport and reports each outcome back to the
 * page by loading a javascript: URL that calls __OP__dispatch.syncFunc with the caller's request
 * id. A fresh Passport parses the JSON payload, picks an action by its index, and either hands a
 * third-party sign-in to the login manager or sends the request through DrarinoPassport with the
 * stored token and cookie. Results are posted to the main thread before they are handled. A
 * successful sign-in is first confirmed by checkSession; if it is active, showSessionPage sends
 * SESSION_SHOW, and handleLoginResult then stores the account in AuthClient and sends a trimmed
 * result to the page.
 */
package com.opera.android.oupengapi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.opera.android.usercenter.AuthClient;
import com.opera.android.usercenter.ThirdPartyLoginManager;
import com.opera.android.usercenter.UserCenterThirdPartyLoginManager;
import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.HttpHandlerHelper;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientAdapter {
    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static AuthClientAdapter instance = new AuthClientAdapter();
    /**
     * Moves DrarinoPassport callbacks onto the main thread before they touch the WebView or
     * AuthClient.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AuthClientAdapter getInstance() {
        return instance;
    }

    /**
     * Forwards the session and token from a sign-in response; the session value reaches
     * showSessionPage through its parameter named uid, which turns it into the cookie.
     */
    private void notifySession(final WebView webview, final int requestId, final int errorCode, final String username, JSONObject responseData) {
        String session = responseData.optString("opp_sid");
        String token = responseData.optString("accesstoken");
        showSessionPage(webview, requestId, errorCode, session, token);
    }

    // Checks the session with the share server and records the third-party bindings it reports
    private void checkSession(final String session, final Runnable runIfActive, final Runnable runIfInactive) {
        // A null or empty session counts as inactive, and no request is made.
        if (TextUtils.isEmpty(session)) {
            runIfInactive.run();
            return;
        }
        HttpHandler request = new HttpHandler("https://session.example/v2/session/");
        request.addHeader("X-Share-Session", session);
        request.request(new HttpHandlerHelper.StringResponseHandler(), new HttpHandler.Listener() {
            @Override
            public void onFailure(final Exception e) {
                runIfInactive.run();
            }

            @Override
            public void onSuccess(final Object object) {
                parseResponse((String) object);
            }

            public void parseResponse(final String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // Only status_code 20000 counts as active; any other code, or text that is not
                    // valid JSON, runs runIfInactive.
                    if (responseObj.optInt("status_code") == 20000) {
                        String userName = responseObj.optString("platform");
                        if (!TextUtils.isEmpty(userName)) {
                            // The account is saved before "bind" is read, so a response without
                            // "bind" still leaves the account saved even though the JSONException
                            // then reports the session as inactive.
                            UserCenterThirdPartyLoginManager.loadState().saveLoginAccount(userName);
                            JSONObject bindObj = (JSONObject) responseObj.get("bind");
                            Iterator<String> keys = bindObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                boolean binded = bindObj.getBoolean(key);
                                UserCenterThirdPartyLoginManager.loadState().onLoginStatus(key, binded, session, userName);
                            }
                        }
                        // Runs for every 20000 response, even when platform is empty and no
                        // bindings were recorded.
                        runIfActive.run();
                    } else {
                        runIfInactive.run();
                    }
                } catch (JSONException e) {
                    // fail to parseObject
                    runIfInactive.run();
                }
            }
        });
    }

    final void handleLoginResult(final WebView webview, final int requestCode, int errorCode, final JSONObject responseData) {
        // Any failure sends -1 to the page and clears the third-party accounts.
        if (responseData == null || errorCode != 20000) {
            dispatchResult(webview, requestCode, -1, null);
            ThirdPartyLoginManager.clearAccounts();
            return;
        }
        try {
            // Only five fields are passed to the page; expires_in is always an empty string, and
            // any absent key becomes "" through optString.
            JSONObject beCarried = new JSONObject();
            beCarried.put("uid", responseData.optString("uid"));
            beCarried.put("status_code", responseData.optString("status_code"));
            beCarried.put("opp_sid", responseData.optString("opp_sid"));
            beCarried.put("expires_in", "");
            beCarried.put("accesstoken", responseData.optString("accesstoken"));
            // The page gets its result here, before AuthClient has been updated below.
            dispatchResult(webview, requestCode, errorCode, beCarried);
        } catch (JSONException e) {
            // Returns before any account state is changed.
            dispatchResult(webview, requestCode, -1, null);
            return;
        }
        String username = responseData.optString("username");
        String uid = responseData.optString("uid");
        String oppsid = responseData.optString("opp_sid");
        String accesstoken = responseData.optString("accesstoken");
        // For example, a session of "abc" gives the cookie "opp_sid=abc".
        String cookie = "opp_sid=" + oppsid;
        ThirdPartyLoginManager.setSession(oppsid);
        AuthClient authClient = AuthClient.getInstance();
        authClient.setCookie2(cookie);
        authClient.updateAccount(username, uid, accesstoken);
        String nickName2 = responseData.optString("nickname");
        // A JSON null comes back from optString as the text "null", so it is turned into an empty
        // nickname here.
        if (nickName2.equals("null")) {
            nickName2 = "";
        }
        authClient.setNickName(nickName2);
        authClient.setHeadPortraitUrl(responseData.optString("avatar_url"));
        // update phone info
        String number = responseData.isNull("phone") ? null : responseData.optString("phone");
        authClient.saveMaskedPhone(number);
        // The login state is set last, after every account field has been stored.
        authClient.setLoginState(2);
    }

    /**
     * Sends SESSION_SHOW with empty params, using the given token and a cookie built from the uid
     * argument; the result is posted to the main thread and goes through handleLoginResult, which
     * does the full account update.
     */
    public void showSessionPage(final WebView webview, final int requestId, final int errorCode, final String uid, final String accessToken) {
        DrarinoPassport.send(DrarinoPassport.ACTION.SESSION_SHOW.ordinal(), new JSONObject(), new DrarinoPassport.Context() {
            @Override
            public String getAccessToken() {
                return accessToken;
            }

            @Override
            public String getCookie() {
                return "opp_sid=" + uid;
            }

            @Override
            public void onResult(final int errorCode, final JSONObject responseData) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleLoginResult(webview, requestId, errorCode, responseData);
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a WebView.
     */
    public void dispatchResult(WebView webview, int requestCode, int errorCode, JSONObject data) {
        if (webview == null)
            return;
        String url;
        // On failure only a status is sent; for example, request 7 with error -1 loads
        // javascript:__OP__dispatch.syncFunc(7, '{"status": -1}').
        if (errorCode == -1 || data == null)
            url = String.format(Locale.US, "javascript:__OP__dispatch.syncFunc(%d, '%s')", requestCode, "{\"status\": " + errorCode + "}");
        else
            url = String.format(Locale.US, "javascript:__OP__dispatch.syncFunc(%d, '%s')", requestCode, data.toString().replace("\\", "\\\\").replace("'", "\\'"));
        webview.loadUrl(url);
    }

    void startPassport(WebView webview, int requestCode, String params) {
        // Each request gets its own Passport, so state is never shared between requests.
        new Passport(this, webview).start(requestCode, params);
    }

    /**
     * Holds one request's state; start sets action, params and requestId, and finish reads them
     * later, so finish may run only after start has parsed them.
     */
    static class Passport {
        final AuthClientAdapter adapter;
        DrarinoPassport.ACTION action;
        JSONObject params;
        WebView view;
        int requestId;

        Passport(final AuthClientAdapter adapter, final WebView webview) {
            this.adapter = adapter;
            this.view = webview;
        }

        private void finish(final int errorCode, final JSONObject responseData) {
            boolean dispatch = true;
            switch (action) {
                case SIGN_IN:
                    // A successful sign-in waits for checkSession: if active, the result goes out
                    // through notifySession and handleLoginResult; if not, -1 is sent. Other
                    // sign-in codes are sent directly.
                    if (errorCode == 20000) {
                        dispatch = false;
                        adapter.checkSession(responseData.optString("opp_sid"), new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifySession(view, requestId, errorCode, params.optString("username"), responseData);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                adapter.dispatchResult(view, requestId, -1, null);
                            }
                        });
                    }
                    break;
                case SIGN_OUT:
                    break;
                case BIND_PHONE:
                    // The phone is taken from the request params, not from the response, and is
                    // stored whatever the error code is.
                    String phone = params.isNull("phone") ? null : params.optString("phone");
                    if (!TextUtils.isEmpty(phone)) {
                        AuthClient.getInstance().setPhoneNumber(phone);
                    }
                    break;
            }
            if (dispatch) {
                adapter.dispatchResult(view, requestId, errorCode, responseData);
            }
        }

        void start(final int requestCode, final String params) {
            try {
                this.requestId = requestCode;
                this.params = new JSONObject(params);
                // A missing action gives -1, which is rejected below.
                final int actionIndex = this.params.optInt("action", -1);
                // With N ACTION values, only indexes 0 to N-1 pass; for example, with 5 values an
                // index of 5 is rejected.
                if (actionIndex < 0 || actionIndex >= DrarinoPassport.ACTION.values().length) {
                    adapter.dispatchResult(view, requestId, -1, null);
                    return;
                }
                action = DrarinoPassport.ACTION.values()[actionIndex];
                // A third-party sign-in is handed to the login manager with the view and request
                // id; DrarinoPassport and finish are not used on this path.
                if (action == DrarinoPassport.ACTION.SIGN_IN && this.params.has("thirdparty_name")) {
                    String platform = this.params.getString("thirdparty_name");
                    UserCenterThirdPartyLoginManager.loadState().startLogin(platform, view, this.requestId);
                } else {
                    // Any other request clears the saved third-party account before it is sent.
                    UserCenterThirdPartyLoginManager.loadState().saveLoginAccount("");
                    DrarinoPassport.Context passport = new DrarinoPassport.Context() {
                        @Override
                        public String getAccessToken() {
                            // The token and cookie are read from AuthClient at the time
                            // DrarinoPassport asks for them.
                            return AuthClient.getInstance().getToken();
                        }

                        @Override
                        public String getCookie() {
                            return AuthClient.getInstance().getCookie();
                        }

                        @Override
                        public void onResult(final int errorCode, final JSONObject responseData) {
                            adapter.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finish(errorCode, responseData);
                                }
                            });
                        }
                    };
                    DrarinoPassport.send(actionIndex, this.params, passport);
                }
            } catch (JSONException e) {
                // requestId is set before the payload is parsed, so a malformed payload is still
                // reported under the caller's id.
                adapter.dispatchResult(view, requestId, -1, null);
            }
        }
    }
}
