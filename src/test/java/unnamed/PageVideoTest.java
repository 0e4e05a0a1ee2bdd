package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PageVideoTest {
    @Test
    public void aPagesVideoLinkDownloadsTheVideo() throws Exception {
        HttpServer server = DownloadsJobTest.serve();
        try {
            OperaMainActivity main = AppStart.launch().get();
            String folder = new File(Environment.getExternalStorageDirectory(), "Download").getPath();
            new File(folder).mkdirs();
            SettingsManager.getInstance().setDownloadPath(folder);
            ShadowStatFs.registerStats(folder, 1000, 1000, 1000);
            WebView view = PageLoadTest.open(main, "http://localhost/videos.html");
            String video = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.txt";
            String link = "drarino://video?action=download&type=h5&video_url=" + Uri.encode(video)
                    + "&page_url=" + Uri.encode("http://localhost/videos.html");
            // The page's link, as the WebView hands it to its client.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
            DownloadItem3 task = null;
            for (int i = 0; i < 50 && (task == null || !task.isFinished()); i++) {
                AppStart.idle();
                Thread.sleep(100);
                List<DownloadItem3> tasks = DownloadTaskManager.getInstance().getTasks();
                task = tasks.isEmpty() ? null : tasks.get(0);
            }
            assertEquals(video, task.getSourceUrl());
            assertEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());
        } finally {
            server.stop(0);
        }
    }
}
