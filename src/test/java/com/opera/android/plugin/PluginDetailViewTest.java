package com.opera.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.HttpDownload;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.BrowserController;
import unnamed.ExternalUrlHandler;

@RunWith(RobolectricTestRunner.class)
public class PluginDetailViewTest {
    private static void waitFor(List<String> asked, int requests) throws InterruptedException {
        for (int i = 0; i < 50 && Collections.frequency(asked, "/runtime.apk") < requests; i++) {
            Thread.sleep(100);
            AppStart.idle();
        }
        Thread.sleep(200);
        AppStart.idle();
    }

    @Test
    public void theDetailPagesDownloadRowPausesRestartsAndDeletesTheDownload() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<String>();
        CountDownLatch end = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] update = ("{\"plugins\":[{\"package_name\":\"com.opera.spx.runtime\",\"url\":\"" + base
                    + "/runtime.apk\",\"updated_at\":\"2026-12-01\"}]}").getBytes(StandardCharsets.UTF_8);
            boolean apk = exchange.getRequestURI().getPath().equals("/runtime.apk");
            exchange.sendResponseHeaders(200, apk ? 100000 : update.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk ? new byte[1000] : update);
                out.flush();
                if (apk) {
                    end.await(); // the package comes slowly: it is still downloading
                }
            } catch (Exception e) {
                // the app dropped the connection
            }
        });
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
            AppStart.switches("--plugin-update-url=" + base + "/update");
            OperaMainActivity main = AppStart.launch().get();
            for (int i = 0; i < 50 && asked.isEmpty(); i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            // A game link asks for the runtime (see PluginManagerTest); yes opens its detail page.
            ExternalUrlHandler.tryOpenUrl("drarino://sphinx?url=http%3A%2F%2F127.0.0.1%2Fg",
                    BrowserController.OpenSource.UiLink, false);
            AppStart.idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.opera_dialog_button_positive).performClick();
            waitFor(asked, 1);
            View page = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof PluginDetailFragment) page = f.getView();
            }
            Plugin plugin = PluginManager.getInstance().findApkPlugin("com.opera.spx.runtime");
            // While it downloads, the row shows in place of the install button.
            assertEquals(HttpDownload.Status.IN_PROGRESS, PluginManager.getInstance().getDownload(plugin).getStatus());
            assertTrue(page.findViewById(R.id.download_container).isShown() && page.findViewById(R.id.download_container).getWidth() > 0 && page.findViewById(R.id.download_container).getHeight() > 0);
            assertFalse(page.findViewById(R.id.button_install).isShown());

            page.findViewById(R.id.download_container).performClick(); // a running download pauses
            AppStart.idle();
            assertEquals(HttpDownload.Status.PAUSED, PluginManager.getInstance().getDownload(plugin).getStatus());
            page.findViewById(R.id.download_container).performClick(); // a paused one is fetched again
            waitFor(asked, 2);
            assertEquals(2, Collections.frequency(asked, "/runtime.apk"));

            assertTrue(page.findViewById(R.id.download_delete_icon).isShown() && page.findViewById(R.id.download_delete_icon).getWidth() > 0 && page.findViewById(R.id.download_delete_icon).getHeight() > 0);
            page.findViewById(R.id.download_delete_icon).performClick();
            AppStart.idle();
            assertNull(PluginManager.getInstance().getDownload(plugin));
            assertTrue(page.findViewById(R.id.button_install).isShown());
            assertFalse(page.findViewById(R.id.download_container).isShown());
        } finally {
            end.countDown();
            server.stop(0);
        }
    }

    @Test
    public void theUninstallButtonOfAnInstalledPluginAsksToUninstallItsPackage() throws Exception {
        PackageInfo runtime = new PackageInfo();
        runtime.packageName = "com.opera.spx.runtime";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(runtime);
        OperaMainActivity main = AppStart.launch().get();
        Plugin plugin = PluginManager.getInstance().findApkPlugin("com.opera.spx.runtime");
        plugin.loadInfo(main); // as when the package's install is heard
        PluginDetailView page = new PluginDetailView(main, plugin);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_uninstall).getVisibility());
        page.findViewById(R.id.button_uninstall).performClick();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, asked.getAction());
        assertEquals("package:com.opera.spx.runtime", asked.getDataString());
        page.unregisterEvents();
    }
}
