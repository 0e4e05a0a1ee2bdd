package unnamed;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.utilities.CommandLine;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: a news server on this machine (the news-server-url switch points the app at it).
 * The newest items of every channel are one headline whose article it also serves; older pages
 * are empty. The picture channel gets one album of two pictures, the joke server's (joke-server-url) channels
 * one joke. Requests and their bodies are kept in order.
 */
final class NewsServer {
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    final String url;

    NewsServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            String body = path.startsWith("/v2/fetch_newest")
                    ? "{\"success\":true,\"data\":[{\"id\":\"n1\",\"ts\":1700000000,\"rcmd_index\":1,"
                    + "\"title\":\"Local headline\",\"source\":\"Here\",\"url\":\"" + url + "/article\"}]}"
                    : path.startsWith("/v1/meitu/albums") ? "{\"success\":true,\"data\":[{\"id\":1,\"title\":"
                    + "\"Local album\",\"url\":\"" + url + "/a1.png\",\"width\":4,\"height\":3,\"pictureCount\":2,\"sort\":5}]}"
                    : path.startsWith("/v1/meitu/album") ? "{\"success\":true,\"data\":{\"id\":1,\"title\":\"Local album\",\"images\":["
                    + "{\"id\":1,\"url\":\"" + url + "/1.png\",\"width\":4,\"height\":3},"
                    + "{\"id\":2,\"url\":\"" + url + "/2.png\",\"width\":4,\"height\":3}]}}"
                    : path.startsWith("/client/") ? "{\"status\":1,\"data\":[{\"id\":\"j1\",\"type\":0,\"content\":\"Local joke\"}]}"
                    : path.startsWith("/v1/fetch_older") ? "{\"success\":true,\"data\":[]}" : "{\"success\":true}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            LocalHttp.reply(ex, 200, bytes);
        });
        server.start();
        AppStart.switches("--news-server-url=" + url + " --joke-server-url=" + url);
    }

    void stop() {
        server.stop(0);
        CommandLine.initFromFile("/nonexistent");
    }

    /** Lets the app's requests reach the server and their answers run. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            AppStart.idle();
        }
    }
}
