package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.TextHttpResponseHandler;
import com.opera.android.LocalHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpGetClientTest {
    private HttpServer server;
    private final Map<String, String> seen = new ConcurrentHashMap<String, String>();

    @Before
    public void startServer() throws IOException {
        server = LocalHttp.serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String connection = exchange.getRequestHeaders().getFirst("Connection");
                String tag = exchange.getRequestHeaders().getFirst("X-Tag");
                seen.put("connection", connection != null ? connection : "");
                seen.put("tag", tag != null ? tag : "");
                byte[] body = ("hello " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
                LocalHttp.reply(exchange, 200, body);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static final class Text extends TextHttpResponseHandler {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String body;

        Text() {
            super("UTF-8");
            setUsePoolThread(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            body = responseString;
            done.countDown();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                Throwable throwable) {
            body = "failed " + statusCode + " " + throwable;
            done.countDown();
        }
    }

    @Test
    public void aGetWithoutKeepAliveAsksTheServerToClose() throws Exception {
        HttpGetClient client = new HttpGetClient(true);
        Text handler = new Text();
        client.get(url("/short"), handler, false);
        assertTrue(handler.done.await(10, TimeUnit.SECONDS));
        assertEquals("hello /short", handler.body);
        assertEquals("close", seen.get("connection").toLowerCase());

        Text kept = new Text();
        client.get(url("/kept"), kept, true);
        assertTrue(kept.done.await(10, TimeUnit.SECONDS));
        assertEquals("hello /kept", kept.body);
        assertEquals("keep-alive", seen.get("connection").toLowerCase());
    }

    @Test
    public void headersGoOutWithoutParameters() throws Exception {
        Text handler = new Text();
        new HttpGetClient(true).get(null, url("/tagged"),
                new Header[] {new BasicHeader("X-Tag", "t1")}, handler);
        assertTrue(handler.done.await(10, TimeUnit.SECONDS));
        assertEquals("hello /tagged", handler.body);
        assertEquals("t1", seen.get("tag"));
    }
}
