/*
 * Stand-in for the client-info server, run on this machine (127.0.0.1, a free port) by a test or
 * a run; the "client-info-server-url" switch of the command line file points the app at url().
 * Each POST is kept as an upload (the client's JSON info) and answered with the messages that the
 * run or test gave with message(), in the form {"messages":[{"title","text","url"}]}.
 */
package com.drarino.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientInfoServer extends LoopbackServer {
    private final List<String> uploads = new CopyOnWriteArrayList<String>();
    private final JSONArray messages = new JSONArray();

    public ClientInfoServer() throws IOException {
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
        return url("/clientinfo");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer;
            synchronized (this) {
                answer = ("{\"messages\":" + messages + "}").getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, "application/json;charset=utf-8", answer);
        } finally {
            exchange.close();
        }
    }
}
