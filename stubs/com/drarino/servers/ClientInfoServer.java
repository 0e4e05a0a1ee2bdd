/*
 * Stand-in for the client-info server, run on this machine (127.0.0.1, a free port) by a test or
 * a run; the "client-info-server-url" switch of the command line file points the app at url().
 * Each POST is kept as an upload (the client's JSON info) and answered with the messages that the
 * run or test gave with message(), in the form {"messages":[{"title","text","url"}]}.
 */
package com.drarino.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientInfoServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> uploads = new CopyOnWriteArrayList<String>();
    private final JSONArray messages = new JSONArray();

    public ClientInfoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Answers every later upload with this message too. */
    public synchronized void message(String title, String text, String url) throws JSONException {
        messages.put(new JSONObject().put("title", title).put("text", text).put("url", url));
    }

    /** The bodies posted so far, in order. */
    public List<String> uploads() {
        return uploads;
    }

    /** The value for the "client-info-server-url" switch. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/clientinfo";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            uploads.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
            byte[] answer;
            synchronized (this) {
                answer = ("{\"messages\":" + messages + "}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        } finally {
            exchange.close();
        }
    }
}
