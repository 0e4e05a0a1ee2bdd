package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.drarino.browser.R;
import com.drarino.servers.UpdateServer;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeSettingsControllerTest {
    @Test
    public void aPackageTheServerLacksEndsInTheDownloadFailedDialog() throws Exception {
        UpdateServer server = new UpdateServer();
        try {
            server.offer(Integer.MAX_VALUE, "{\"apk\":{\"version\":\"9.9\",\"url\":\""
                    + server.url("/missing.apk") + "\",\"size\":10}}");
            AppStart.switches("--upgrade-server-url=" + server.check());

            OperaMainActivity main = AppStart.launch().get();
            Thread.sleep(500); // the check runs on its own thread
            AppStart.idle();
            AppStart.openSettings(main);
            ShadowDialog.getLatestDialog().findViewById(R.id.opera_dialog_button_positive).performClick();
            Dialog failed = null;
            for (int i = 0; i < 200; i++) { // three retries, 3 s apart, before it fails
                Thread.sleep(100);
                AppStart.idle();
                failed = ShadowDialog.getLatestDialog();
                if (main.getString(R.string.dialog_title_upgrade_failed).equals(
                        ((TextView) failed.findViewById(R.id.opera_dialog_title)).getText().toString())) {
                    break;
                }
            }
            assertEquals(main.getString(R.string.dialog_message_download_failed),
                    ((TextView) failed.findViewById(R.id.opera_dialog_message)).getText().toString());
            assertFalse(new File(main.getFilesDir(), "upgrade/newversion.apk").exists()); // nothing to install
        } finally {
            server.stop();
        }
    }
}
