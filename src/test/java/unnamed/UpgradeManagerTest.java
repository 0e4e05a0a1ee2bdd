package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;

import com.drarino.browser.R;
import com.drarino.servers.UpdateServer;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    private UpdateServer server;
    private final byte[] apk = "new version package".getBytes(StandardCharsets.UTF_8);
    private OperaMainActivity main;
    private Dialog offer;

    @Before
    public void offerAnApp() throws Exception {
        // A fresh manager for each case: the singleton keeps the last check's offer.
        ReflectionHelpers.setStaticField(UpgradeManager.class, "INSTANCE",
                ReflectionHelpers.callConstructor(UpgradeManager.class));
        server = new UpdateServer();
        server.put("/new.apk", apk);
        server.offer(Integer.MAX_VALUE, "{\"interval\":86400,\"releaseNotes\":\"notes\","
                + "\"apk\":{\"version\":\"9.9\",\"fileName\":\"new.apk\",\"url\":\""
                + server.url("/new.apk") + "\",\"size\":" + apk.length + "}}");
        AppStart.switches("--upgrade-server-url=" + server.check());

        main = AppStart.launch().get();
        Thread.sleep(500); // the check runs on its own thread
        AppStart.idle();
        AppStart.openSettings(main);
        offer = ShadowDialog.getLatestDialog();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent acceptOffer() throws Exception {
        offer.findViewById(R.id.opera_dialog_button_positive).performClick();
        Intent install = null;
        for (int i = 0; i < 30 && install == null; i++) {
            Thread.sleep(100);
            AppStart.idle();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return install;
    }

    @Test
    public void anOfferedAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        assertEquals(main.getString(R.string.dialog_title_new_app) + " v9.9",
                ((android.widget.TextView) offer.findViewById(R.id.opera_dialog_title)).getText().toString());
        Intent install = acceptOffer();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File downloaded = new File(main.getFilesDir(), "upgrade/newversion.apk");
        assertEquals(new String(apk, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void belowNougatTheDownloadGoesToTheAppsOwnExternalFolder() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            Intent install = acceptOffer();
            File downloaded = new File(main.getExternalFilesDir(null), "upgrade/newversion.apk");
            assertEquals(android.net.Uri.fromFile(downloaded), install.getData());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
