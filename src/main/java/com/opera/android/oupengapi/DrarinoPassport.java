package com.opera.android.oupengapi;

import android.text.TextUtils;

import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.SystemUtil;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Sends one passport action (the ordinal of an ACTION) with its JSON parameters to the passport
 * server, with the caller's cookie and access token, and hands the reply's "status_code" (20000
 * on success) and the reply itself to the caller; -1 and null when the request fails.
 */
public class DrarinoPassport {

    public enum ACTION {
        SIGN_IN,
        SIGN_OUT,
        BIND_PHONE,
        SESSION_SHOW,
    }

    public interface Context {
        String getAccessToken();

        String getCookie();

        void onResult(int errorCode, JSONObject responseData);
    }

    /**
     * The passport server's address; the "passport-server-url" switch of the command line file
     * points it at another server.
     */
    private static String url() {
        return CommandLine.getInstance().getString("passport-server-url", "https://passport.example") + "/passport";
    }

    private DrarinoPassport() {
    }

    public static void send(int action, JSONObject params, final Context context) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", action);
            body.put("params", params);
            String cookie = context.getCookie();
            String token = context.getAccessToken();
            Header[] headers = new Header[] {
                    new BasicHeader("Cookie", TextUtils.isEmpty(cookie) ? "" : cookie),
                    new BasicHeader("X-Access-Token", TextUtils.isEmpty(token) ? "" : token),
            };
            HttpRequester.postWithHeaders(SystemUtil.getContext(), url(), headers,
                    new StringEntity(body.toString(), "UTF-8"), "application/json",
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            context.onResult(response.optInt("status_code", -1), response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            context.onResult(-1, null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                Throwable throwable) {
                            context.onResult(-1, null);
                        }
                    });
        } catch (Exception e) {
            context.onResult(-1, null);
        }
    }
}
