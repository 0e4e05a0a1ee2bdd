package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.opera.android.LocalHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager3Test {
    @Test
    public void aPartlyDownloadedAppReportsTheBytesItHas() throws Exception {
        HttpServer server = LocalHttp.serve(exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
            LocalHttp.reply(exchange, 200, new byte[100]);
        });
        try {
            Application app = RuntimeEnvironment.getApplication();
            // 40 of the app's 100 bytes were downloaded before.
            File part = new File(app.getFilesDir(), "bxbd/game.apk");
            part.getParentFile().mkdirs();
            Files.write(part.toPath(), new byte[40]);
            final String[] created = new String[1];
            DownloadManager3.getInstance().createTask(app,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk", true,
                    new DownloadManager3.TaskCallback() {
                        @Override public void onError() { }
                        @Override public void onCreated(String taskUrl) { created[0] = taskUrl; }
                    });
            for (int i = 0; i < 50 && created[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals(40, DownloadManager3.getInstance().getDownloadedBytes(created[0]));
        } finally {
            server.stop(0);
        }
    }
}
