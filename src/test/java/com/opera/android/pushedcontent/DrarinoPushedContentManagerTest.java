package com.opera.android.pushedcontent;

import static org.junit.Assert.assertEquals;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.utilities.CommandLine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news config that the pushed-content server on this machine pushes, checked at the start and again later. */
@RunWith(RobolectricTestRunner.class)
public class DrarinoPushedContentManagerTest {
    private static final String CONFIG = "{\"providers\":[{\"id\":\"NOVEL_17K\",\"name\":\"N\",\"channels\":[{\"name\":\"Novels\","
            + "\"type\":\"DRARINO_NOVEL_17K\",\"id\":\"x\"}]}],\"profiles\":[{\"id\":\"p\",\"base_provider\":\"NOVEL_17K\"}]}";

    @Test
    public void theStartKeepsThePushedNewsConfigAndALaterCheckAsksOnlyForAChange() throws Exception {
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = LocalHttp.serve(ex -> {
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (!ex.getRequestURI().getPath().equals("/NewsConfigV2/config.json")) {
                LocalHttp.reply(ex, 404, null);
                return;
            }
            asked.add(String.valueOf(since));
            ex.getResponseHeaders().add("Last-Modified", "Tue, 15 Dec 2026 10:00:00 GMT");
            LocalHttp.reply(ex, since == null ? 200 : 304, since == null ? CONFIG.getBytes(StandardCharsets.UTF_8) : null);
        });
        try {
            AppStart.switches("--pushed-content-url=http://127.0.0.1:" + server.getAddress().getPort());
            AppStart.launch();
            DrarinoPushedContentManager manager = DrarinoPushedContentManager.getInstance();
            File config = manager.getPushedContentTypeConfig(DrarinoPushedContentManager.PushedContentType.NEWS_CONFIG_V2);
            for (int i = 0; i < 50 && !(config.isFile() && new String(Files.readAllBytes(config.toPath())).equals(CONFIG)); i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            assertEquals(CONFIG, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));

            // The next check, once its time has come (the start's checks done), names the kept config's date.
            Field next = DrarinoPushedContentManager.class.getDeclaredField("mNextCheckTimeMap");
            next.setAccessible(true);
            for (int i = 0; i < 50 && asked.size() < 2; i++) {
                ((Map<?, ?>) next.get(manager)).clear();
                manager.checkPushedContent();
                Thread.sleep(100);
            }
            assertEquals("[null, Tue, 15 Dec 2026 10:00:00 GMT]", asked.toString());
            assertEquals(CONFIG, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
            CommandLine.initFromFile("/nonexistent");
        }
    }
}
