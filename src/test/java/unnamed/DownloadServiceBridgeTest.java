package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceBridgeTest {
    @Test
    public void offWifiWithWifiOnlyOnADownloadWaitsForTheUsersYes() throws Exception {
        HttpServer server = DownloadsJobTest.serve();
        try {
            ActivityController<OperaMainActivity> c = AppStart.launch();
            DownloadItem3 task = DownloadsJobTest.downloadOffWifi(c, server);
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertEquals(c.get().getString(R.string.download_no_wifi_alert_message),
                    ((TextView) prompt.findViewById(R.id.dialog_message)).getText().toString());
            assertNotEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());

            prompt.findViewById(R.id.opera_dialog_button_positive).performClick();
            DownloadsJobTest.finish(task);
            assertEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());
        } finally {
            server.stop(0);
        }
    }
}
