package com.opera.android.downloads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.DownloadItem3;
import unnamed.DownloadsJobTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentContentTest {
    @Test
    public void theNotificationsListResumesAPausedDownload() throws Exception {
        HttpServer server = DownloadsJobTest.serve();
        try {
            ActivityController<OperaMainActivity> c = AppStart.launch();
            OperaMainActivity main = c.get();
            SettingsManager.getInstance().setBoolean("download_wifi_only", true);
            shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            DownloadItem3 task = DownloadsJobTest.download(c,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Dialog prompt = ShadowDialog.getLatestDialog();
            prompt.findViewById(R.id.opera_dialog_button_negative).performClick(); // not now
            assertEquals(DownloadItem3.DownloadState.PAUSED, task.getState());

            c.newIntent(new Intent("com.opera.android.action.SHOW_DOWNLOADS")); // the notification's intent
            AppStart.idle();
            View list = main.getDownloadsFragment().getView();
            list.findViewById(R.id.action_button).performClick(); // the row's resume button
            for (int i = 0; i < 50 && !task.isFinished(); i++) {
                AppStart.idle();
                Thread.sleep(100);
            }
            assertEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());
        } finally {
            server.stop(0);
        }
    }
}
