package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.drarino.browser.R;
import com.drarino.servers.UpdateServer;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    @Test
    public void anOfferedAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        UpdateServer server = new UpdateServer();
        try {
            byte[] apk = "new version package".getBytes(StandardCharsets.UTF_8);
            server.put("/new.apk", apk);
            server.offer(Integer.MAX_VALUE, "{\"interval\":86400,\"releaseNotes\":\"notes\","
                    + "\"apk\":{\"version\":\"9.9\",\"fileName\":\"new.apk\",\"url\":\""
                    + server.url("/new.apk") + "\",\"size\":" + apk.length + "}}");
            AppStart.switches("--upgrade-server-url=" + server.check());

            OperaMainActivity main = AppStart.launch().get();
            Thread.sleep(500); // the check runs on its own thread
            AppStart.idle();
            AppStart.openSettings(main);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.dialog_title_new_app) + " v9.9",
                    ((android.widget.TextView) offer.findViewById(R.id.opera_dialog_title)).getText().toString());
            offer.findViewById(R.id.opera_dialog_button_positive).performClick();
            Intent install = null;
            for (int i = 0; i < 30 && install == null; i++) {
                Thread.sleep(100);
                AppStart.idle();
                install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertEquals("application/vnd.android.package-archive", install.getType());
            File downloaded = new File(main.getFilesDir(), "upgrade/newversion.apk");
            assertEquals(new String(apk, StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }
}
