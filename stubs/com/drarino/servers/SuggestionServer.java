/*
 * Stand-in for the search suggestion server that the omnibox asks while the user types. It runs on
 * this machine (127.0.0.1, a free port) and answers "GET <path>?wd=<query>" in the server's JSONP
 * form, window.baidu.sug({q:"...",p:false,s:[...]}), with the suggestions that the run or the test
 * gave it for that query (none otherwise).
 */
package com.drarino.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggestionServer extends LoopbackServer {
    private final Map<String, List<String>> suggestions = new HashMap<String, List<String>>();

    public SuggestionServer() throws IOException {
    }

    /** The URL template the app's engine list takes, with %s where the query goes. */
    public String url() {
        return url("/su?wd=%s");
    }

    public synchronized void setSuggestions(String query, List<String> list) {
        suggestions.put(query, new ArrayList<String>(list));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith("wd=")) {
                    query = URLDecoder.decode(pair.substring(3), "UTF-8");
                }
            }
        }
        List<String> list;
        synchronized (this) {
            list = suggestions.containsKey(query) ? suggestions.get(query) : new ArrayList<String>();
        }
        String body;
        try {
            JSONObject result = new JSONObject();
            result.put("q", query);
            result.put("p", false);
            result.put("s", new JSONArray(list));
            body = "window.baidu.sug(" + result.toString() + ");";
        } catch (Exception e) {
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        send(exchange, "text/javascript; charset=utf-8", bytes);
    }
}
