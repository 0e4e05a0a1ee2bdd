package com.drarino.mini.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.opera.android.motivationusercenter.WeixinAgent;

/**
 * The screen that WeChat opens with its answer to a sign-in request: the answer goes to
 * WeixinAgent, and the screen closes.
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeixinAgent.getInstance().handleIntent2(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WeixinAgent.getInstance().handleIntent2(intent);
        finish();
    }
}
