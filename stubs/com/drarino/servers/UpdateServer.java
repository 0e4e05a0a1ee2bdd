/*
 * Stand-in for the app's update server, run on this machine (127.0.0.1, a free port) by a test or
 * a run; the "upgrade-server-url" switch of the command line file points the app
 * at check(). "GET /check?versionCode=n&..."
 * answers the offer that the run gave with offer() (the JSON form unnamed.UpgradeInfo reads) when
 * n is below the offered version code, else 204 with no body. The package files of the offer are
 * served by path, honouring "Range: bytes=a-" with 206 so a paused download resumes.
 */
package com.drarino.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer extends LoopbackServer {
    private static final Pattern VERSION_CODE = Pattern.compile("(?:^|&)versionCode=(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private volatile int offeredVersionCode;
    private volatile String offer;

    public UpdateServer() throws IOException {
    }

    /** Offers the update described by json to every app older than versionCode. */
    public void offer(int versionCode, String json) {
        offeredVersionCode = versionCode;
        offer = json;
    }

    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    /** The value for the "upgrade-server-url" switch. */
    public String check() {
        return url("/check");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/check")) {
                String query = exchange.getRequestURI().getRawQuery();
                Matcher m = VERSION_CODE.matcher(query == null ? "" : query);
                String body = offer;
                if (body == null || !m.find() || Integer.parseInt(m.group(1)) >= offeredVersionCode) {
                    exchange.sendResponseHeaders(204, -1);
                    return;
                }
                send(exchange, 200, body.getBytes(StandardCharsets.UTF_8), 0);
                return;
            }
            byte[] file = files.get(path);
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m != null && m.matches() && Integer.parseInt(m.group(1)) < file.length) {
                int from = Integer.parseInt(m.group(1));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
                send(exchange, 206, file, from);
            } else {
                send(exchange, 200, file, 0);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, int from) throws IOException {
        exchange.sendResponseHeaders(code, body.length - from);
        OutputStream out = exchange.getResponseBody();
        out.write(body, from, body.length - from);
        out.close();
    }
}
