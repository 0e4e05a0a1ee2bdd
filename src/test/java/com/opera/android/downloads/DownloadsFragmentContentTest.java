package com.opera.android.downloads;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.DownloadItem3;
import unnamed.DownloadsJobTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentContentTest {
    @Test
    public void theNotificationsListResumesAPausedDownload() throws Exception {
        HttpServer server = DownloadsJobTest.serve();
        try {
            ActivityController<OperaMainActivity> c = AppStart.launch();
            DownloadItem3 task = DownloadsJobTest.downloadOffWifi(c, server);
            ShadowDialog.getLatestDialog().findViewById(R.id.opera_dialog_button_negative).performClick(); // not now
            assertEquals(DownloadItem3.DownloadState.PAUSED, task.getState());

            c.newIntent(new Intent("com.opera.android.action.SHOW_DOWNLOADS")); // the notification's intent
            AppStart.idle();
            View list = c.get().getDownloadsFragment().getView();
            list.findViewById(R.id.action_button).performClick(); // the row's resume button
            DownloadsJobTest.finish(task);
            assertEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anEmptyListShowsTheEmptyText() {
        View list = new DownloadsFragmentContent().getContentView(); // no downloads yet
        assertEquals(View.VISIBLE, list.findViewById(R.id.download_empty_view).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.content_view).getVisibility());
    }
}
