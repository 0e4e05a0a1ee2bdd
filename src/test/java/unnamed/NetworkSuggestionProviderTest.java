package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.CommandLine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkSuggestionProviderTest {
    private final List<String> asked = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    /** The suggestion server on this machine: answers every query with one app for it. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rest/app/q", exchange -> {
            String q = android.net.Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("q");
            asked.add(exchange.getRequestURI().getPath() + "?q=" + q);
            byte[] body = ("{\"q\":\"" + q + "\",\"t\":\"0\",\"r\":[{\"p\":\"1\",\"t\":\"" + q
                    + " app\",\"l\":\"http://127.0.0.1/a.apk\",\"bl\":\"\",\"d\":\"forecasts\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void pointAt(String url) throws Exception {
        File file = File.createTempFile("cmdline", null);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("--suggest-server-url=" + url);
        }
        CommandLine.initFromFile(file.getPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
        CommandLine.initFromFile("/nonexistent");
    }

    private static SpeedDialListAdapter list(OperaMainActivity main) throws Exception {
        Field field = OperaMainActivity.class.getDeclaredField("mSuggestionController");
        field.setAccessible(true);
        return (SpeedDialListAdapter) field.get(main);
    }

    @Test
    public void typingInTheOmniboxShowsTheServersSuggestions() throws Exception {
        pointAt(serve());
        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        EditText field = main.findViewById(R.id.url_field);
        // Robolectric's activity reports only the focus a test hands it; the search mode focused the field.
        org.robolectric.Shadows.shadowOf(main).setCurrentFocus(field.isFocused() ? field : null);
        field.setText("weather");
        SpeedDialListAdapter list = list(main);
        for (int i = 0; i < 50 && list.getCount() == 0; i++) {
            AppStart.idle();
            Thread.sleep(100);
        }

        assertEquals("/rest/app/q?q=weather", asked.get(0));
        assertEquals(1, list.getCount());
        View row = list.getView(0, null, new FrameLayout(main));
        assertEquals("weather app", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // A URL is not sent to the server; the server's answers go.
        field.setText("http://example.com/");
        AppStart.idle();
        assertEquals(1, asked.size());
        assertTrue(list.isEmpty());
    }
}
