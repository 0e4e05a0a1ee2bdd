/*
 * Builds the authorize URL for QQ's token-in-redirect OAuth flow, reads the token details from the
 * redirect URL the login web view reaches, and reports the outcome to a
 * ThirdPartyLoginDialog.Listener. parseAuthCallback sets accessToken, openId and expiresTime from
 * the redirect. When the token and expiry are present but openid is missing, requestOpenId fetches
 * it over HTTP. OpenIdListener then writes openId back into the same handler and calls its notify
 * methods. The instance fields must be filled by parseAuthCallback before notifyLoginSuccess or
 * requestOpenId read them.
 */
package com.opera.android.usercenter;

import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.HttpHandlerHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class QQConnectHandler {
    private static final String TAG = QQConnectHandler.class.getName();

    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * getAuthUrl fills the three %s slots in this order: client_id, scope, redirect_uri;
     * response_type=token asks for the token directly in the redirect rather than a code.
     */
    private static final String AUTH_URL = "https://openmobile.qq.com/oauth2.0/m_authorize?" +
            "client_id=%s"
            + "&response_type=token"
            + "&scope=%s"
            + "&redirect_uri=%s";

    private String accessToken;
    /**
     * Package-private so that OpenIdListener can store the id it fetches.
     */
    String openId;

    /**
     * Stays 0 unless both expires_in and auth_time are nonzero, and a 0 here makes
     * parseAuthCallback fail; for example expires_in 3600 with auth_time 1000 gives 4600.
     */
    private long expiresTime;

    private final ThirdPartyLoginDialog.Listener listener;

    public QQConnectHandler(ThirdPartyLoginDialog.Listener listener) {
        this.listener = listener;
    }

    /**
     * The scope is one comma-separated string of permissions, and the redirect is getRedirectUri,
     * the same prefix ThirdPartyLoginDialog.handleUrl watches for.
     */
    public static String getAuthUrl() {
        return String.format(Locale.US, AUTH_URL,
                QQ_APP_ID,
                "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends," +
                "upload_photo,add_share,"
                        + "add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,"
                        + "get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo",
                getRedirectUri());
    }

    /**
     * Serves both as the redirect_uri in the authorize URL and as the prefix that identifies the
     * QQ callback in ThirdPartyLoginDialog.
     */
    public static String getRedirectUri() {
        return "auth://tauth.qq.com/";
    }

    final void notifyLoginSuccess() {
        if (listener != null) {
            // Passes whatever parseAuthCallback and OpenIdListener stored; with a null listener
            // the result is dropped.
            listener.onLoginSuccess("qq", accessToken, openId, expiresTime);
        }
    }

    final void notifyLoginFailure() {
        if (listener != null) {
            // Every QQ failure, whatever its cause, uses the error code -1.
            listener.onLoginError("qq", -1);
        }
    }

    /**
     * Called only when the redirect carried a token and expiry but no openid; the string response
     * goes to OpenIdListener, which decides success or failure.
     */
    private void requestOpenId() {
        String url = String.format(Locale.US,
                "https://openmobile.qq.com/oauth2.0/m_me?access_token=%s", accessToken);
        new HttpHandler(url).execute(new HttpHandlerHelper.StringResponseHandler(),
                new OpenIdListener(this));
    }

    public void parseAuthCallback(String redirectUrl) {
        try {
            // The token arrives in the fragment; turn it into a query so it can be parsed.
            redirectUrl = redirectUrl.replaceFirst("\\?#", "?");
            // Only the first "?#" is rewritten, so a redirect whose parameters sit after a bare
            // "#" leaves them in the fragment, and the lookups below return null.
            Uri uri = Uri.parse(redirectUrl);
            accessToken = uri.getQueryParameter("access_token");
            openId = uri.getQueryParameter("openid");
            // A missing or non-numeric expires_in or auth_time makes Long.parseLong throw, and the
            // catch sends the call to the failure at the end.
            long expires = Long.parseLong(uri.getQueryParameter("expires_in"));
            long authTime = Long.parseLong(uri.getQueryParameter("auth_time"));
            if (expires != 0 && authTime != 0) {
                expiresTime = expires + authTime;
            }
            // Both a non-empty token and a computed expiry are required; openid alone decides
            // between reporting now and fetching it first.
            if (!TextUtils.isEmpty(accessToken) && expiresTime != 0) {
                if (!TextUtils.isEmpty(openId)) {
                    notifyLoginSuccess();
                } else {
                    requestOpenId();
                }
                // Returning here keeps the failure notification below from also firing.
                return;
            }
        } catch (Exception ignored) {
        }
        // Reached on any exception or when the token or expiry is missing.
        notifyLoginFailure();
    }

    /**
     * A static nested class holding an explicit handler reference, so the HTTP callback updates
     * that handler's openId.
     */
    private static class OpenIdListener implements HttpHandler.Listener {
        final QQConnectHandler handler;

        OpenIdListener(QQConnectHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onSuccess(Object result) {
            parseOpenIdResponse((String) result);
        }

        public void parseOpenIdResponse(String json) {
            try {
                // The response wraps the JSON object in a callback, so extract the braces part.
                Matcher matcher = Pattern.compile("\\{.+\\}").matcher(json);
                // The greedy pattern spans from the first "{" to the last "}", so "cb(
                // {"openid":"x"} );" yields {"openid":"x"}; with no braces openId keeps its
                // earlier empty value and the call fails below.
                if (matcher.find()) {
                    json = matcher.group(0);
                    JSONObject jsonObject = new JSONObject(json);
                    handler.openId = jsonObject.getString("openid");
                }
            } catch (Exception e) {
                // A missing "openid" key or malformed JSON makes getString or the constructor
                // throw, and the empty id then leads to the failure branch.
                handler.openId = "";
            }
            if (!TextUtils.isEmpty(handler.openId)) {
                handler.notifyLoginSuccess();
            } else {
                handler.notifyLoginFailure();
            }
        }

        @Override
        public void onFailure(Exception e) {
            // A failed request is reported the same way as a missing id, with code -1.
            handler.notifyLoginFailure();
        }
    }
}
