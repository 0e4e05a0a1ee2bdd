package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageVideoTest {
    @Test
    public void aPagesVideoLinksDownloadTheVideoAndOpenItsPage() throws Exception {
        HttpServer server = DownloadsJobTest.serve();
        try {
            OperaMainActivity main = AppStart.launch().get();
            WebView view = PageLoadTest.open(main, "http://localhost/videos.html");
            String video = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.txt";
            String link = "drarino://video?action=download&type=h5&video_url=" + Uri.encode(video)
                    + "&page_url=" + Uri.encode("http://localhost/videos.html");
            // The page's link, as the WebView hands it to its client.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
            DownloadItem3 task = DownloadsJobTest.firstTask();
            assertEquals(video, task.getSourceUrl());
            assertEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());

            // An open link takes the tab to the video's page, where the page's own player plays it.
            String clipPage = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.html";
            String open = "drarino://video?action=open&type=h5&video_url=" + Uri.encode(video)
                    + "&page_url=" + Uri.encode(clipPage);
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, open));
            AppStart.idle();
            TabSession part = main.getTabManager().getCurrentTab().getTabController().loadingPart;
            assertEquals(clipPage, shadowOf(((WebviewBrowserView) part.browser).getWebView2()).getLastLoadedUrl());
        } finally {
            server.stop(0);
        }
    }
}
