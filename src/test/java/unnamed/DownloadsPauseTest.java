package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.StringUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
        byte[] body = DownloadsJobTest.BODY;
        CountDownLatch paused = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        List<String> ranges = new CopyOnWriteArrayList<>();
        server.removeContext("/");
        server.createContext("/", exchange -> { // the file's start, the rest byte by byte once paused; a range as asked
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from > 0) {
                ranges.add(range);
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // Not kept alive: the JVM's client drains a kept-alive response that it disconnects.
            exchange.getResponseHeaders().add("Connection", "close");
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, from > 0 ? body.length - from : 10);
                out.flush();
                if (from == 0) {
                    paused.await(10, TimeUnit.SECONDS);
                    for (int i = 10; i < body.length; i++) {
                        Thread.sleep(20);
                        out.write(body, i, 1);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                ended.countDown(); // the client ended the connection
                throw e;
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
            // The row shows the bytes that have come.
            assertEquals(StringUtils.formatBytes(10) + "/" + StringUtils.formatBytes(body.length),
                    ((TextView) list.findViewById(R.id.label_progress)).getText().toString());
            list.findViewById(R.id.action_button).performClick(); // the row's pause button
            AppStart.idle();
            assertEquals(DownloadItem3.DownloadState.PAUSED, task.getState());
            paused.countDown();
            assertTrue(ended.await(5, TimeUnit.SECONDS)); // the pause ended the connection
            AppStart.idle();
            assertEquals(DownloadItem3.DownloadState.PAUSED, task.getState());

            list.findViewById(R.id.action_button).performClick(); // now its resume button
            DownloadsJobTest.finish(task);
            assertEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());
            assertEquals(1, ranges.size()); // resumed where the file stopped
            assertArrayEquals(body, Files.readAllBytes(task.getFile().toPath()));
        } finally {
            server.stop(0);
        }
    }
}
