/*
 * Keeps which third-party platforms are bound to the user and the server session, both in static
 * fields stored under "user_center" preferences, and drives the login flow. login builds an SDK
 * handler for "sina" and otherwise, or when that SDK is unavailable, posts an event to show a
 * login dialog that reports back through the Listener callbacks. onLoginSuccess sends the token to
 * sdkLoginUrl, and SendTokenListener parses the reply and passes each binding to onLoginStatus,
 * which saves the session and bindings. The three URL fields are only read here, so a subclass
 * must set them.
 */
package com.opera.android.usercenter;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ObspClient;
import com.opera.android.utilities.SystemUtil;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登陆的处理类
 */
public class ThirdPartyLoginManager implements ThirdPartyLoginDialog.Listener {

    private static String TAG = ThirdPartyLoginManager.class.getName();

    /**
     * Platform name to bound flag, shared by all instances. It is filled by loadState, and login,
     * unbind and onLoginStatus act only on keys it already has.
     */
    protected static final JSONObject accounts = new JSONObject();
    /**
     * Server session id, kept in the secure preference "session". An empty string means no
     * session.
     */
    private static String session = "";

    private ThirdPartySDKHandler sdkHandler;
    /**
     * Set only when loadState finishes without an exception. Until then onActivityResult ignores
     * results.
     */
    private boolean initialized;                // initialized be call restore state.

    protected final static String[] platforms = {"sina", "qq", "renren"};

    protected String loginUrlFormat;
    protected String infoUrl;
    protected String sdkLoginUrl;

    /**
     * 第三方登陆令牌提交的网络监听者
     */
    private static class SendTokenListener implements ObspClient.Listener {
        final ThirdPartyLoginManager manager;
        final String platform;

        public SendTokenListener(ThirdPartyLoginManager manager, String platform) {
            this.manager = manager;
            this.platform = platform;
        }

        @Override
        public void onError(int obspCode, String error) {
            // Every transport failure is reported as code -1.
            manager.onLoginError(platform, -1);
        }

        @Override
        public void onSuccess(String resultData) {
            // Stays -1 for an empty or unparsable body. If "status_code" is missing, optInt gives
            // 0.
            int statusCode = -1;
            if (!TextUtils.isEmpty(resultData)) {
                try {
                    JSONObject response = new JSONObject(resultData);
                    statusCode = response.optInt("status_code");
                    if (statusCode == 20000) {
                        //get login session
                        String sidV2 = response.optString("sidv2");
                        // This local shadows the field, and the reply's "platform" string is
                        // passed on as the serviceUid argument.
                        String platform = response.optString("platform");
                        // A missing "bind" throws JSONException, so the error path gets code
                        // 20000.
                        JSONObject jBind = (JSONObject) response.get("bind");
                        //get accounts
                        Iterator<String> iterator = jBind.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            boolean bind = jBind.getBoolean(key);
                            manager.onLoginStatus(key, bind, sidV2, platform);
                        }
                        // Returning here skips the error report below.
                        return;
                    }
                } catch (JSONException e) {
                }
            }
            // Reached for an empty body, a status other than 20000, or bad JSON.
            manager.onLoginError(platform, statusCode);
        }
    }

    // The result of an unbind request is ignored.
    private static class DummyUnbindListener implements ObspClient.Listener {
        final ThirdPartyLoginManager manager;

        DummyUnbindListener(ThirdPartyLoginManager man) {
            manager = man;
        }

        @Override
        public void onError(int obspCode, String error) {
        }

        @Override
        public void onSuccess(String resultData) {
        }
    }

    public interface Constants {
        String KEY_PLATFORM = "platform";
        String KEY_TOKEN = "access_token";
        String KEY_SERVICE_UID = "service_uid";
        String KEY_EXPIRES_AT = "expires_at";
    }

    /**
     * The account server's address for the path; the "account-server-url" switch of the command
     * line file points it at another server.
     */
    protected static String accountServerUrl(String path) {
        // The path is appended unchanged, so format placeholders in it are kept for a later
        // String.format.
        return CommandLine.getInstance().getString("account-server-url", "http://account.example") + path;
    }

    protected ThirdPartyLoginManager() {
        // Runs before any login so that accounts has its platform keys. Without them, login
        // reports an error.
        loadState();
    }

    private void loadState() {
        try {
            session = ShareDataKeeper.getSecurePref("user_center", "session");
            JSONObject jAccounts = null;
            try {
                // A missing or malformed stored value leaves jAccounts null, and every platform
                // falls back to false.
                jAccounts = new JSONObject(ShareDataKeeper.getPref("user_center", "accounts"));
            } catch (Exception e) {
            }

            for (String platform : platforms) {
                // Example: stored {"sina":true,"x":true} gives sina=true, qq=false, renren=false,
                // and "x" is dropped.
                boolean bind = jAccounts != null && jAccounts.has(platform) ? jAccounts.getBoolean(platform) : false;
                accounts.put(platform, bind);
            }
            // Any exception above, such as a stored value getBoolean can't read, leaves
            // initialized false.
            initialized = true;
        } catch (Exception e) {
        }
    }

    public static void clearAccounts() {
        ThirdPartyLoginManager.setSession("");
        try {
            for (String platform : platforms) {
                accounts.put(platform, false);
            }
        } catch (JSONException e) {
        }
        // Writes the all-false map even if a put failed partway.
        ShareDataKeeper.putPref("user_center", "accounts", accounts.toString());
    }

    public static String getSession() {
        return session;
    }

    public static void setSession(String _session) {
        // _session must not be null, since equals is called on it. The preference is written only
        // when the value changes.
        if (!_session.equals(session)) {
            session = _session;
            ShareDataKeeper.putSecurePref("user_center", "session", session);
        }
    }

    public static boolean hasSession() {
        return !TextUtils.isEmpty(session);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (initialized && sdkHandler != null) {
            sdkHandler.handleActivityResult(requestCode, resultCode, data);
            // Cleared after one result, so each handler gets at most one result.
            sdkHandler = null;
        }
    }

    protected void login(String plat) {
        try {
            if (accounts.has(plat)) {
                // Reset so a handler from an earlier platform can't linger.
                sdkHandler = null;
                if ("sina".equals(plat)) {
                    sdkHandler = new SinaWeiboHandler(this);
                }
                if (sdkHandler == null || !sdkHandler.isAvailable()) {
                    // The event carries the platform, the current session and this manager as the
                    // dialog's listener.
                    EventDispatcher.post(new ShowThirdPartyLoginEvent(plat, session, this));
                }
            } else {
                // Also taken when loadState failed and accounts has no keys.
                onLoginError(plat, -1);
            }
        } catch (Exception e) {
            onLoginError(plat, -1);
        }
    }

    @Override
    public void onLoginError(String platform, int obspCode) {
        // The base class only drops the handler, and subclasses add reporting.
        sdkHandler = null;
    }

    @Override
    public void onLoginSuccess(String platform, String token, String id, long expiresIn) {
        String url = sdkLoginUrl;
        // With no session the cookie is an empty string. Otherwise it is "X-Share-Session:"
        // followed by the session.
        String cookie = TextUtils.isEmpty(session) ? "" : "X-Share-Session:" + session;
        String data = buildTokenParams(platform, token, id, expiresIn);

        ObspClient client = new ObspClient(new SendTokenListener(this, platform));
        client.fetchWithExtra(url, cookie, data);
    }

    @Override
    public void onLoginStatus(String plat, boolean bind, String sid, String serviceUid) {
        // The session is saved before the platform check, so it changes even for an unknown
        // platform.
        setSession(sid);
        try {
            if (accounts.has(plat)) {
                accounts.put(plat, bind);
                // The first bound account's uid is stored as the login account only when none is
                // stored yet.
                if (TextUtils.isEmpty(UserCenterThirdPartyLoginManager.getInstance().getLoginAccount()))
                    UserCenterThirdPartyLoginManager.getInstance().saveLoginAccount(serviceUid);
                ShareDataKeeper.putPref("user_center", "accounts", accounts.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getLoginUrlTemplate() {
        return loginUrlFormat;
    }

    public String buildTokenParams(String platform, String token, String id, long expiresIn) {
        StringBuilder builder = new StringBuilder();
        // Example: platform "sina", id "a b", token "t", expiresIn 3600 gives
        // "platform=sina&service_uid=a%20b&access_token=t&expires_at=3600". The platform value is
        // not encoded.
        builder.append(Constants.KEY_PLATFORM + "=" + platform + "&")
                .append(Constants.KEY_SERVICE_UID + "=" + Uri.encode(id) + "&")
                .append(Constants.KEY_TOKEN + "=" + Uri.encode(token) + "&")
                .append(Constants.KEY_EXPIRES_AT + "=" + Long.toString(expiresIn));
        return builder.toString();
    }

    @Override
    public void onLoginDismissed(String platform) {
        sdkHandler = null;
    }

    @Override
    public String getRedirectPrefix() {
        return infoUrl;
    }

    @Override
    public String getStorageName() {
        return "user_center";
    }

    public void unbind(String plat) {
        try {
            if (accounts.has(plat)) {
                // The local flag is cleared before the request, and the reply is ignored. The
                // binding stays false here even if the server call fails.
                accounts.put(plat, false);
                ObspClient client = new ObspClient(new DummyUnbindListener(this));
                String encryptID = DeviceInfoUtils.getAndroidId(SystemUtil.getContext());
                // Locale.US keeps the formatting independent of the device locale. The first %s is
                // the platform and the second is the Android ID.
                String url = String.format(Locale.US, accountServerUrl("/v2/unbind/%s/?_u=%s"), plat, encryptID);
                String cookie = "X-Share-Session:" + session;
                client.fetch(url, cookie);
                // Saves the change through onLoginStatus and passes the current session, so the
                // session stays as it is.
                onLoginStatus(plat, false, session, "");
            }
        } catch (Exception e) {
        }
    }

    public boolean isBound(String plat) {
        // An unknown platform reads as false.
        return accounts.optBoolean(plat);
    }
}
