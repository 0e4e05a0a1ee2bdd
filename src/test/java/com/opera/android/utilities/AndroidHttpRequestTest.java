package com.opera.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.opera.android.LocalHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AndroidHttpRequestTest {

    @Test
    public void postedBodyIsAnsweredWithHeadersThenDataAndAnErrorStatusFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] in = exchange.getRequestBody().readAllBytes();
                String reply = exchange.getRequestMethod() + " " + new String(in, StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("X-Test", "yes");
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                LocalHttp.reply(exchange, exchange.getRequestURI().getQuery() == null ? 200 : 404, out);
            }
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/echo";
            final List<String> heard = new ArrayList<String>();
            AndroidHttpRequest.Listener listener = new AndroidHttpRequest.Listener() {
                @Override
                public void onHeaders(int status, String text, Header[] headers) {
                    for (Header h : headers) {
                        if (h.getName().equalsIgnoreCase("X-Test")) {
                            heard.add(status + " " + h.getValue());
                        }
                    }
                }

                @Override
                public void onData(byte[] data, int offset, int length) {
                    heard.add(new String(data, offset, length, StandardCharsets.UTF_8));
                }

                @Override
                public void onError(int status, String text) {
                    heard.add("error " + status);
                }
            };
            new AndroidHttpRequest(RuntimeEnvironment.getApplication(), base)
                    .setMethod(AndroidHttpRequest.Method.POST).setListener(listener, null)
                    .setBody("hello").send();
            waitFor(heard, 2);
            new AndroidHttpRequest(RuntimeEnvironment.getApplication(), base + "?missing")
                    .setListener(listener, null).send();
            waitFor(heard, 3);
            assertEquals("[200 yes, POST hello, error 404]", heard.toString());
        } finally {
            server.stop(0);
        }
    }

    private static void waitFor(List<String> heard, int count) throws InterruptedException {
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
