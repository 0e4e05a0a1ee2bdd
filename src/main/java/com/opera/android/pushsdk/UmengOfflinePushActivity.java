/*
 * Handles a notification click delivered by the Umeng SDK. It parses the message JSON from the
 * intent's body extra and takes the custom field of its nested body object as a URI. It then opens
 * that URI in OperaStartActivity and closes itself.
 */
package com.opera.android.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.opera.android.OperaStartActivity;
import com.opera.android.utilities.SystemUtil;
import com.umeng.message.UmengNotifyClickActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives intent sent by Umeng SDK to start browsing task
 *
 */
public class UmengOfflinePushActivity extends UmengNotifyClickActivity {
    private static final String TAG = UmengOfflinePushActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String body = intent.getStringExtra("body");
        try {
            // The text must be a JSON object whose body object has a string custom field;
            // otherwise JSONException is only printed and finish is skipped.
            JSONObject json = new JSONObject(body);
            JSONObject message = json.getJSONObject("body");
            String custom = message.getString("custom");
            Context appContext = SystemUtil.getAppContext();
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(custom), appContext, OperaStartActivity.class);
            // NEW_TASK is required because the start goes through the application context rather
            // than this activity.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(viewIntent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
