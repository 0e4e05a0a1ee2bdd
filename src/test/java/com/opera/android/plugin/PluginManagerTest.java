package com.opera.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BrowserController;
import unnamed.ExternalUrlHandler;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    @Test
    public void theStartsUpdateCheckGivesThePluginItsPackageOnThePluginServer() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(exchange.getRequestMethod() + " " + path);
            if (path.equals("/update")) {
                asked.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = (path.equals("/update")
                    ? "{\"plugins\":[{\"package_name\":\"com.opera.spx.runtime\",\"url\":\"" + base
                            + "/runtime.apk\",\"version\":\"2.0\",\"updated_at\":\"2026-12-01\"}]}"
                    : "runtime package").getBytes(StandardCharsets.UTF_8);
            LocalHttp.reply(exchange, 200, body);
        });
        server.start();
        try {
            AppStart.switches("--plugin-update-url=" + base + "/update");
            OperaMainActivity main = AppStart.launch().get();
            for (int i = 0; i < 50 && asked.isEmpty(); i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            assertEquals("POST /update", asked.get(0));
            assertTrue(asked.get(1).contains("\"plugins\":[]")); // none installed yet
            // A game link asks for the runtime plugin (see SphinxProtocolHandlerTest).
            ExternalUrlHandler.tryOpenUrl("drarino://sphinx?url=http%3A%2F%2F127.0.0.1%2Fg",
                    BrowserController.OpenSource.UiLink, false);
            AppStart.idle();
            Dialog install = ShadowDialog.getLatestDialog();
            install.findViewById(R.id.opera_dialog_button_positive).performClick();
            for (int i = 0; i < 30 && !asked.contains("GET /runtime.apk"); i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            Thread.sleep(300);
            AppStart.idle();
            // The runtime comes from the address the update gave, and its detail page shows.
            assertTrue(asked.contains("GET /runtime.apk"));
            boolean detail = false;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                detail |= f instanceof PluginDetailFragment;
            }
            assertTrue(detail);
        } finally {
            server.stop(0);
        }
    }
}
