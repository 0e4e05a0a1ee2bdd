package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.drarino.browser.R;
import com.drarino.servers.UpdateServer;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A core-only offer: asked, downloaded, and refused by the engine library stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreUpgradeTest {
    @Test
    public void anOfferedCoreIsDownloadedButTheStandInInstallsNoEngine() throws Exception {
        UpdateServer server = new UpdateServer();
        try {
            byte[] core = "core library package".getBytes(StandardCharsets.UTF_8);
            server.put("/core.zip", core);
            server.offer(Integer.MAX_VALUE, "{\"interval\":86400,\"releaseNotes\":\"notes\","
                    + "\"core\":{\"version\":\"2.0\",\"id\":\"c2\",\"fileName\":\"core.zip\",\"url\":\""
                    + server.url("/core.zip") + "\",\"size\":" + core.length + "}}");
            AppStart.switches("--upgrade-server-url=" + server.check());

            OperaMainActivity main = AppStart.launch().get();
            Thread.sleep(500); // the check runs on its own thread
            AppStart.idle();
            AppStart.openSettings(main);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.dialog_title_new_core) + " v2.0",
                    ((TextView) offer.findViewById(R.id.opera_dialog_title)).getText().toString());
            offer.findViewById(R.id.opera_dialog_button_positive).performClick();
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            // The package is fetched; the engine library stand-in installs nothing, so the row still offers the install.
            assertTrue(new File(main.getFilesDir(), "upgrade/newversion.apk").isFile());
            main.findViewById(R.id.settings_content).layout(0, 0, 320, 20000); // all rows laid out
            main.findViewById(R.id.settings_about_settings).performClick();
            AppStart.idle();
            TextView row = (TextView) main.findViewById(R.id.settings_upgrade_to_new_core_label);
            assertEquals(main.getString(R.string.settings_need_install), row.getText().toString());
            assertTrue(row.isShown());
            assertTrue(row.isShown());
        } finally {
            server.stop();
        }
    }
}
