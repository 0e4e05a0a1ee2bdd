/*
 * Checks that a Weibo client app of version 3.0.0 or later is installed and enabled, and if so
 * sets up the SDK objects and hands them an AuthListener. isAvailable does both the check and the
 * setup, creating weiboAuth and then ssoHandler, which is built from it, on first use.
 * handleActivityResult forwards activity results to ssoHandler. AuthListener receives the SDK
 * callbacks, stores a token built from the returned bundle, saves it through ShareDataKeeper into
 * the listener's storage, and relays success, error or dismissal to the
 * ThirdPartyLoginDialog.Listener.
 */
package com.opera.android.usercenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.sina.weibo.sdk.a.a.a_2;
import com.sina.weibo.sdk.a.b;
import com.sina.weibo.sdk.a.d;
import com.sina.weibo.sdk.b.c;

public class SinaWeiboHandler implements ThirdPartySDKHandler {
    private static final String TAG = SinaWeiboHandler.class.getName();

    private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";

    private static final String SINA_REDIRECT_URL = "http://share.example/share/callback/sina/";

    private b weiboAuth;

    private a_2 ssoHandler;

    /**
     * Package-private so that AuthListener can store the token it builds from the callback bundle.
     */
    com.sina.weibo.sdk.a.a_2 accessToken;

    /**
     * May be null for the callbacks, which AuthListener checks, but saveAccessToken calls
     * getStorageName on it directly, so saving needs a non-null listener.
     */
    final ThirdPartyLoginDialog.Listener listener;

    public SinaWeiboHandler(ThirdPartyLoginDialog.Listener listener) {
        this.listener = listener;
    }

    private boolean isWeiboInstalled() {
        boolean result = false;
        Context context = SystemUtil.getApplicationContext();
        // The package must be installed and enabled, with a version name of at least "3.0.0" by
        // numeric comparison of its dotted parts. An empty version name keeps the previous result,
        // so the last package with a version decides.
        for (String name : packageNames) {
            if (DrarinoUtils.isPackageInstalled(context, name)
                    && DrarinoUtils.isPackageEnabled(context, name)) {
                String version = DrarinoUtils.getPackageVersionName(context, name);
                result = TextUtils.isEmpty(version) ? result
                        : compareVersion(version, "3.0.0") >= 0;
            }
        }
        return result;
    }

    /**
     * Compares dotted versions part by part as numbers, with missing parts counting as 0; "3.10"
     * against "3.0.0" is equal at 3, then 10 beats 0, giving a positive result, and "3" equals
     * "3.0.0".
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int cmp = Long.compare(versionPart(x, i), versionPart(y, i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * Keeps at most 18 leading digits of the trimmed part, so "5beta" gives 5, "beta" gives 0, and
     * the parse stays within the range of a long.
     */
    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].trim().replaceAll("^(\\d{0,18}).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Does nothing without a token; each save resets the sent-to-server flag to "false", encrypts
     * the uid and token, and stores the expiry as plain text.
     */
    final void saveAccessToken() {
        if (null == accessToken) {
            return;
        }

        String prefName = listener.getStorageName();
        ShareDataKeeper.putPref(prefName, "sina_acces_token_sent_to_server",
                Boolean.toString(false));
        ShareDataKeeper.putSecurePref(prefName, "sina_uid", accessToken.b());
        ShareDataKeeper.putSecurePref(prefName, "sina_access_token", accessToken.c());
        ShareDataKeeper.putPref(prefName, "sina_expires_time", Long.toString(accessToken.d()));
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before isAvailable has created ssoHandler are ignored.
        if (null != ssoHandler) {
            ssoHandler.a(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isAvailable() {
        // When the check fails, no SDK objects are created and the caller gets false.
        if (!isWeiboInstalled()) {
            return false;
        }

        if (null == weiboAuth) {
            // Built once and reused on later calls, with the app key, redirect URL and a
            // comma-separated scope list.
            weiboAuth = new b(SystemUtil.getApplicationContext(),
                    SINA_APP_KEY,
                    SINA_REDIRECT_URL,
                    "email,direct_messages_read,direct_messages_write,"
                            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                            + "follow_app_official_microblog,"
                            + "invitation_write");
        }

        if (null == ssoHandler) {
            // Bound to whatever SystemUtil.getActivity returns on the first successful call, and
            // kept after that.
            ssoHandler = new a_2(SystemUtil.getActivity(), weiboAuth);
        }

        // Each call passes a fresh AuthListener tied to this handler.
        ssoHandler.a(new AuthListener(this));
        return true;
    }

    /**
     * isWeiboInstalled checks these names in order; with one entry, its version alone decides the
     * result.
     */
    private static final String[] packageNames = new String[]{
            "com.sina.weibo",
    };

    private static class AuthListener implements d {
        final SinaWeiboHandler handler;

        AuthListener(SinaWeiboHandler handler) {
            this.handler = handler;
        }

        @Override
        public void a(Bundle bundle) {
            // Each bundle callback replaces any earlier token; it is saved and reported only when
            // its a() returns true, and error -1 is reported otherwise.
            handler.accessToken = com.sina.weibo.sdk.a.a_2.a(bundle);
            if (handler.accessToken.a()) {
                handler.saveAccessToken();
                if (null != handler.listener) {
                    // The token is sent as c(), the id as b() and the expiry as d(), the same
                    // values saveAccessToken stores under "sina_access_token", "sina_uid" and
                    // "sina_expires_time".
                    handler.listener.onLoginSuccess("sina", handler.accessToken.c(),
                            handler.accessToken.b(), handler.accessToken.d());
                }
            } else if (null != handler.listener) {
                handler.listener.onLoginError("sina", -1);
            }
        }

        @Override
        public void a(c weiboException) {
            if (null != handler.listener) {
                // The exception callback always reports code -1.
                handler.listener.onLoginError("sina", -1);
            }
        }

        @Override
        public void a() {
            if (null != handler.listener) {
                // The no-argument callback is passed on as a dismissal rather than an error.
                handler.listener.onLoginDismissed("sina");
            }
        }
    }
}
