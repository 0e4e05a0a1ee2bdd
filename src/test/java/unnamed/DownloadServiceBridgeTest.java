package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceBridgeTest {
    @Test
    public void offWifiWithWifiOnlyOnADownloadWaitsForTheUsersYes() throws Exception {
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
            assertEquals(main.getString(R.string.download_no_wifi_alert_message),
                    ((TextView) prompt.findViewById(R.id.dialog_message)).getText().toString());
            assertNotEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());

            prompt.findViewById(R.id.opera_dialog_button_positive).performClick();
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
