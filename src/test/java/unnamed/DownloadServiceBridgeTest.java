package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.newsflow.NewsFlowManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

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

    @Test
    public void aDownloadOverMobileDataIsReportedAsMobile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NewsFlowManager.getInstance().init(app);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // network_type: 0 disconnected, 1 wifi, 2 mobile
        assertEquals(2, new DownloadEvent(DownloadEvent.DownloadStep.TRIGGER).toJson().getInt("network_type"));
    }
}
