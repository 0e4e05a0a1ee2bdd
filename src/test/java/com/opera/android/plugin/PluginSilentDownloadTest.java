package com.opera.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.BrowserController;
import unnamed.ExternalUrlHandler;

@RunWith(RobolectricTestRunner.class)
public class PluginSilentDownloadTest {
    @Test
    public void onWifiTheUpdateCheckFetchesASilentPluginAheadAndInstallNeedsNoSecondFetch() throws Exception {
        byte[] apk = getClass().getResourceAsStream("/unnamed/game.apk").readAllBytes(); // an app package made by aapt
        List<String> asked = new CopyOnWriteArrayList<String>();
        HttpServer server = LocalHttp.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
            LocalHttp.reply(exchange, 200, path.equals("/update")
                    ? ("{\"plugins\":[{\"package_name\":\"com.opera.spx.runtime\",\"url\":\"" + base
                            + "/runtime.apk\",\"silent_download\":true,\"updated_at\":\"2026-12-01\"}]}")
                            .getBytes(StandardCharsets.UTF_8)
                    : apk);
        });
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // As on a device, the public Downloads folder lies in the external storage (the installer's file root).
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000); // the device's free space
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            memory.availMem = 64L << 20;
            shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
            AppStart.switches("--plugin-update-url=http://127.0.0.1:" + server.getAddress().getPort() + "/update");
            AppStart.launch();
            for (int i = 0; i < 50 && !asked.contains("/runtime.apk"); i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            Thread.sleep(300);
            AppStart.idle();
            // Fetched with no step of the user's: nothing is asked or installed yet.
            assertEquals(List.of("/update", "/runtime.apk"), asked);
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                assertEquals(null, started.getType());
            }

            // A game link asks for the runtime (see SphinxProtocolHandlerTest); yes installs the package at hand.
            ExternalUrlHandler.tryOpenUrl("drarino://sphinx?url=http%3A%2F%2F127.0.0.1%2Fg",
                    BrowserController.OpenSource.UiLink, false);
            AppStart.idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.opera_dialog_button_positive).performClick();
            AppStart.idle();
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(1, Collections.frequency(asked, "/runtime.apk"));
        } finally {
            server.stop(0);
        }
    }
}
