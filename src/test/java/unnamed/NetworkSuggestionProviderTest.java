package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.CommandLine;
import com.drarino.servers.SuggestionServer;
import com.sun.net.httpserver.HttpServer;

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
    private SuggestionServer engineServer;
    private volatile String waitHours = "0";

    /**
     * The app suggestion server on this machine (answers every query with one app for it), which
     * also pushes an engine list whose engine asks the engine suggestion server.
     */
    private String serve() throws Exception {
        engineServer = new SuggestionServer();
        final byte[] engines = ("<SearchEngines><SearchEngine id='bd' name='Bd' default='true' url='http://m.baidu.com/s?word=%s' suggest='"
                + engineServer.url().replace("%s", "#{query}") + "'/></SearchEngines>").getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/SearchEngines/config.xml", exchange -> LocalHttp.reply(exchange, 200, engines));
        server.createContext("/rest/app/q", exchange -> {
            String q = android.net.Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("q");
            asked.add(exchange.getRequestURI().getPath() + "?q=" + q);
            byte[] body = ("{\"q\":\"" + q + "\",\"t\":\"" + waitHours + "\",\"r\":[{\"p\":\"1\",\"t\":\"" + q
                    + " app\",\"l\":\"http://127.0.0.1/a.apk\",\"bl\":\"\",\"d\":\"forecasts\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            LocalHttp.reply(exchange, 200, body);
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void pointAt(String url) throws Exception {
        AppStart.switches("--suggest-server-url=" + url + "\n--pushed-content-url=" + url);
    }

    @After
    public void tearDown() {
        server.stop(0);
        engineServer.stop();
        CommandLine.initFromFile("/nonexistent");
    }

    private static SpeedDialListAdapter list(OperaMainActivity main) throws Exception {
        Field field = OperaMainActivity.class.getDeclaredField("mSuggestionController");
        field.setAccessible(true);
        return (SpeedDialListAdapter) field.get(main);
    }

    private static String textOf(View row) {
        return ((TextView) row.findViewById(R.id.suggestion_string)).getText().toString();
    }

    private static EditText startTyping(OperaMainActivity main) {
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        EditText field = main.findViewById(R.id.url_field);
        // Robolectric's activity reports only the focus a test hands it; the search mode focused the field.
        org.robolectric.Shadows.shadowOf(main).setCurrentFocus(field.isFocused() ? field : null);
        return field;
    }

    private static SpeedDialListAdapter waitFor(SpeedDialListAdapter list, int count) throws Exception {
        for (int i = 0; i < 50 && list.getCount() < count; i++) {
            AppStart.idle();
            Thread.sleep(100);
        }
        return list;
    }

    @Test
    public void typingInTheOmniboxShowsTheServersSuggestions() throws Exception {
        pointAt(serve());
        engineServer.setSuggestions("weather", java.util.Arrays.asList("weather today", "weather radar"));
        SearchEngineManagerTest.onWifi();
        OperaMainActivity main = AppStart.launch().get();
        for (int i = 0; i < 50 && !"bd".equals(SearchEngineManager.getProvider(
                com.opera.android.search.Location.OMNI_BAR).getActiveSearchEngine().getId()); i++) {
            Thread.sleep(100);
            AppStart.idle();
        }
        EditText field = startTyping(main);
        field.setText("weather");
        SpeedDialListAdapter list = waitFor(list(main), 3);

        assertEquals("/rest/app/q?q=weather", asked.get(0));
        assertEquals(3, list.getCount());
        View row = list.getView(0, null, new FrameLayout(main));
        assertEquals("weather app", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The engine's suggestions follow the app, in the engine's order.
        assertEquals("weather today", textOf(list.getView(1, null, new FrameLayout(main))));
        assertEquals("weather radar", textOf(list.getView(2, null, new FrameLayout(main))));

        // A URL is not sent to the server; the server's answers go.
        field.setText("http://example.com/");
        AppStart.idle();
        assertEquals(1, asked.size());
        assertTrue(list.isEmpty());
    }

    @Test
    public void theServersWaitTimeHoldsBackTheNextRequests() throws Exception {
        waitHours = "1";
        pointAt(serve());
        OperaMainActivity main = AppStart.launch().get();
        EditText field = startTyping(main);
        field.setText("weather");
        assertEquals(1, waitFor(list(main), 1).getCount());

        field.setText("weathers");
        for (int i = 0; i < 10; i++) {
            AppStart.idle();
            Thread.sleep(100);
        }
        assertEquals(1, asked.size());
        assertTrue(com.opera.android.settings.SettingsManager.getInstance().getInt("NextConnectTime")
                > System.currentTimeMillis() / 1000 + 3000);
    }
}
