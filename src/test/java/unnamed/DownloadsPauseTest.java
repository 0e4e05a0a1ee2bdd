package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Own class: the FileProvider keeps the first test's storage paths for the whole class. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsPauseTest {
    @Test
    public void aRunningDownloadPausedFromTheListHoldsUntilResumed() throws Exception {
        HttpServer server = DownloadsJobTest.serve();
        CountDownLatch release = new CountDownLatch(1);
        server.removeContext("/");
        server.createContext("/", exchange -> { // sends the file's start, the rest once released
            exchange.sendResponseHeaders(200, DownloadsJobTest.BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DownloadsJobTest.BODY, 0, 10);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(DownloadsJobTest.BODY, 10, DownloadsJobTest.BODY.length - 10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        try {
            ActivityController<OperaMainActivity> c = AppStart.launch();
            DownloadItem3 task = DownloadsJobTest.download(c,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertEquals(DownloadItem3.DownloadState.IN_PROGRESS, task.getState());
            c.newIntent(new Intent("com.opera.android.action.SHOW_DOWNLOADS"));
            AppStart.idle();
            View list = c.get().getDownloadsFragment().getView();
            list.findViewById(R.id.action_button).performClick(); // the row's pause button
            AppStart.idle();
            assertEquals(DownloadItem3.DownloadState.PAUSED, task.getState());
            release.countDown();
            Thread.sleep(500);
            AppStart.idle();
            assertEquals(DownloadItem3.DownloadState.PAUSED, task.getState());

            list.findViewById(R.id.action_button).performClick(); // now its resume button
            DownloadsJobTest.finish(task);
            assertEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());
            assertArrayEquals(DownloadsJobTest.BODY, Files.readAllBytes(task.getFile().toPath()));
        } finally {
            server.stop(0);
        }
    }
}
