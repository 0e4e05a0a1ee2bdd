package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.drarino.servers.ClientInfoServer;
import com.opera.android.AppStart;
import com.opera.android.utilities.CommandLine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientInfoUploaderTest {
    private ClientInfoServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        CommandLine.initFromFile("/nonexistent");
    }

    private static void pointAt(String url) throws Exception {
        AppStart.switches(url == null ? "" : "--client-info-server-url=" + url);
    }

    @Test
    public void startUploadsTheClientInfoAndShowsTheServersMessages() throws Exception {
        server = new ClientInfoServer();
        server.message("Title", "Text", "http://127.0.0.1/page");
        pointAt(server.url());
        Context context = RuntimeEnvironment.getApplication();
        final List<String> shown = new ArrayList<>();

        ClientInfoUploader.start(context, new ClientInfoUploader.MessageListener() {
            @Override
            public void showNotification(String title, String text, String url) {
                shown.add(title + "|" + text + "|" + url);
            }
        });
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, server.uploads().size());
        assertEquals(context.getPackageName(), new JSONObject(server.uploads().get(0)).getString("package"));
        assertEquals("Title|Text|http://127.0.0.1/page", shown.get(0));
    }

    @Test
    public void withoutTheSwitchNothingIsSent() throws Exception {
        server = new ClientInfoServer();
        pointAt(null);
        ClientInfoUploader.start(RuntimeEnvironment.getApplication(), null);
        ClientInfoUploader.upload();
        Thread.sleep(200);
        assertTrue(server.uploads().isEmpty());
    }
}
