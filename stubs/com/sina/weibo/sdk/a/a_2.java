/*
 * Stand-in for the Sina Weibo SDK, which no registry serves, named by its obfuscated names: the
 * access token read from the sign-in result ("uid", "access_token", "expires_in" in seconds).
 */
package com.sina.weibo.sdk.a;

import android.os.Bundle;
import android.text.TextUtils;

public class a_2 {
    private String uid = "";
    private String token = "";
    private long expiresTime;

    /** parses the sign-in result */
    public static a_2 a(Bundle values) {
        a_2 accessToken = new a_2();
        if (values != null) {
            accessToken.uid = values.getString("uid", "");
            accessToken.token = values.getString("access_token", "");
            String expiresIn = values.getString("expires_in");
            if (!TextUtils.isEmpty(expiresIn)) {
                try {
                    accessToken.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
                } catch (NumberFormatException e) {
                    accessToken.expiresTime = 0;
                }
            }
        }
        return accessToken;
    }

    /** whether the token is there and has not expired */
    public boolean a() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }

    /** the user id */
    public String b() {
        return uid;
    }

    /** the token */
    public String c() {
        return token;
    }

    /** when the token expires, in milliseconds since the epoch */
    public long d() {
        return expiresTime;
    }
}
