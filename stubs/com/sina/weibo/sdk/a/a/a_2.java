/*
 * Stand-in for the Sina Weibo SDK, which no registry serves, named by its obfuscated names: the
 * single-sign-on handler. a(listener) starts the installed Weibo app's sign-in for a result; the
 * app's onActivityResult hands the result back through a(requestCode, resultCode, data), which
 * reports it to the listener.
 */
package com.sina.weibo.sdk.a.a;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.a.b;
import com.sina.weibo.sdk.a.d;
import com.sina.weibo.sdk.b.c;

public class a_2 {
    static final int REQUEST_CODE = 0x5B0;
    static final String WEIBO_PACKAGE = "com.sina.weibo";

    private final Activity activity;
    private final b authInfo;
    private d listener;

    public a_2(Activity activity, b authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    /** authorize */
    public void a(d authListener) {
        listener = authListener;
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(WEIBO_PACKAGE);
        if (intent == null) {
            authListener.a(new c("Weibo is not installed"));
            return;
        }
        intent.putExtra("appKey", authInfo.getAppKey());
        intent.putExtra("redirectUri", authInfo.getRedirectUrl());
        intent.putExtra("scope", authInfo.getScope());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            authListener.a(new c("Weibo is not installed"));
        }
    }

    /** the sign-in result from onActivityResult */
    public void a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Bundle values = data == null ? null : data.getExtras();
            String error = values == null ? "no result" : values.getString("error");
            if (error == null) {
                listener.a(values);
            } else {
                listener.a(new c(error));
            }
        } else {
            listener.a();
        }
    }
}
