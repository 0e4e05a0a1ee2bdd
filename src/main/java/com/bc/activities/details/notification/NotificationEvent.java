/*
 * Handles taps on a notification's install and open buttons. The intent action picks between
 * installing the APK at the given file path and launching the app by package name. Either path is
 * followed by a tracking report with the AdInfo cached under the intent's uuid. Whatever the
 * action, it then cancels the notification and finishes without showing any UI.
 */
package com.bc.activities.details.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bc.activities.details.cache.AdInfoCache;
import com.bc.action.ActionManager;
import com.bc.cache.downloader.ApkInstaller;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.track.AdTrackEventInput;

/**
 * 对应于点击“立即安装”和“打开”的两个按钮
 */
public class NotificationEvent extends Activity {

    private static final String TAG = NotificationEvent.class.getSimpleName();

    private void reportEvent(Context context, int eventID, AdInfo info) {
        AdTrackEventInput adTrackEventInput = new AdTrackEventInput();
        adTrackEventInput.adInfo = info;
        ActionManager.getInstance().reportAction(context, eventID, adTrackEventInput);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        String action = intent.getAction();
        String uuid = intent.getStringExtra("uuid");
        AdInfo adInfo = AdInfoCache.getInstance().getAdInfo(uuid);
        if ("bc.intent.brushup.INSTALL_NOTIFICATION".equals(action)) {
            String path = intent.getStringExtra("filePath");
            Logger.log(TAG, "uuid=" + uuid + ",filePath=" + path);
            ApkInstaller.install(this, path);
            reportEvent(this, 50501, adInfo);
        } else if ("bc.intent.brushup.OPEN_NOTIFICATION".equals(action)) {
            String packageName = intent.getStringExtra("packageName");
            PackageManager pm = getPackageManager();
            // Null when the package has no launchable activity, for example after it was
            // uninstalled; then nothing is started or reported.
            Intent i = pm.getLaunchIntentForPackage(packageName);
            if (i != null) {
                Logger.log(TAG, "packageName=" + packageName);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                reportEvent(this, 50503, adInfo);
            }
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is uuid.hashCode(), so it must match the id used when the
        // notification was posted.
        nm.cancel(uuid.hashCode());
        finish();
    }
}
