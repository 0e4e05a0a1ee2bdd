package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.webview.downloads.DownloadService;
import com.opera.android.downloads.DownloadConfirmDialog;
import com.opera.android.downloads.DownloadsUtils;
import com.opera.android.settings.SettingsManager;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadsJobTest {
    static final byte[] BODY = "file served on this machine".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = serve();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A page server on this machine, and the host's part: storage mounted, the service bound. */
    public static HttpServer serve() throws Exception {
        HttpServer server = LocalHttp.serve(exchange -> {
            boolean file = exchange.getRequestURI().getPath().endsWith(".txt");
            byte[] body = file ? BODY : "<html><a href=a.txt>a</a></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", file ? "text/plain" : "text/html");
            LocalHttp.reply(exchange, 200, body);
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState("mounted");
        // The host's part of binding: the bound service's binder is the service's own.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(new Intent()));
        return server;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static View findById(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Downloads a file as a page hands it on, through the confirm dialog; the task as it then stands. */
    public static DownloadItem3 download(ActivityController<OperaMainActivity> c, String base) throws Exception {
        OperaMainActivity main = c.get();
        main.onRequestPermissionsResult(1, new String[0], new int[0]); // the start's permission request answered
        // A tab's page browser as the tab makes it (pages don't load under Robolectric's WebView).
        WebView webView = new WebviewBrowserView(main).getWebView2();
        // The WebView engine calls the download listener when the page's link answers a file.
        shadowOf(webView).getDownloadListener().onDownloadStart(base + "a.txt", "UA",
                "attachment; filename=a.txt", "text/plain", BODY.length);
        AppStart.idle();
        DownloadConfirmDialog dialog = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadConfirmDialog) dialog = (DownloadConfirmDialog) f;
        }
        assertNotNull(dialog);
        View start = dialog.getView().findViewById(R.id.download_folder_select_start);
        assertTrue(start.isShown() && start.getHeight() > 0);
        start.performClick();
        return firstTask();
    }

    /** Lets the download service run until the first task is finished (5 s at most); that task. */
    static DownloadItem3 firstTask() throws InterruptedException {
        DownloadItem3 task = null;
        for (int i = 0; i < 50 && (task == null || !task.isFinished()); i++) {
            AppStart.idle();
            Thread.sleep(100);
            List<DownloadItem3> tasks = DownloadTaskManager.getInstance().getTasks();
            task = tasks.isEmpty() ? null : tasks.get(0);
        }
        return task;
    }

    /** The server's file downloaded off wifi with "wifi only" set: it waits on the no-wifi prompt. */
    public static DownloadItem3 downloadOffWifi(ActivityController<OperaMainActivity> c, HttpServer server)
            throws Exception {
        SettingsManager.getInstance().setBoolean("download_wifi_only", true);
        shadowOf(c.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        return download(c, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Lets the download service run until the task is finished (5 s at most). */
    public static void finish(DownloadItem3 task) throws InterruptedException {
        for (int i = 0; i < 50 && !task.isFinished(); i++) {
            AppStart.idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void aFileFromAPageIsConfirmedAndDownloaded() throws Exception {
        ActivityController<OperaMainActivity> c = AppStart.launch();
        DownloadItem3 task = download(c, base);
        assertEquals(DownloadItem3.DownloadState.COMPLETED, task.getState());
        NotificationManager nm = c.get().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(new String(BODY, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(task.getFile().toPath()), StandardCharsets.UTF_8));
        // The finished download is added to the system's download list.
        android.app.DownloadManager system = c.get().getSystemService(android.app.DownloadManager.class);
        assertEquals(1, shadowOf(system).getCompletedDownloadsCount());
    }

    @Test
    public void aServedNameWithAPercentSignIsKept() {
        assertEquals("50%off.txt", DownloadsUtils.getFileName("attachment; filename=50%off.txt", null, "text/plain"));
    }
}
