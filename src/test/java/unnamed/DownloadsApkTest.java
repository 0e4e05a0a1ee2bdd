package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.downloads.DownloadConfirmDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Own class: the FileProvider keeps the first test's storage paths for the whole class. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsApkTest {
    @Test
    public void anApkServedAsOctetStreamOpensTheInstallerFromTheList() throws Exception {
        byte[] apk = getClass().getResourceAsStream("game.apk").readAllBytes(); // an app package made by aapt
        DownloadsJobTest.serve().stop(0); // the host's part (storage, the bound service) alone
        HttpServer server = LocalHttp.serve(exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            LocalHttp.reply(exchange, 200, apk);
        });
        try {
            OperaMainActivity main = AppStart.launch().get();
            main.onRequestPermissionsResult(1, new String[0], new int[0]);
            shadowOf(new WebviewBrowserView(main).getWebView2()).getDownloadListener().onDownloadStart(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk", "UA",
                    "attachment; filename=app.apk", "application/octet-stream", apk.length);
            AppStart.idle();
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof DownloadConfirmDialog) {
                    f.getView().findViewById(R.id.download_folder_select_start).performClick();
                }
            }
            assertEquals(DownloadItem3.DownloadState.COMPLETED, DownloadsJobTest.firstTask().getState());

            AppStart.openMenu(main);
            main.findViewById(R.id.function_menu_downloads_button).performClick();
            AppStart.idle();
            View list = main.getDownloadsFragment().getView();
            DownloadsJobTest.findById(list, R.id.open_button).performClick();
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content", install.getData().getScheme());
        } finally {
            server.stop(0);
        }
    }
}
