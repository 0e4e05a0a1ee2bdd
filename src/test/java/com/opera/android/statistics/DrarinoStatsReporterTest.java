package com.opera.android.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.statistic.PeriodJSONPing;
import com.opera.android.statistic.StartupPing;
import com.opera.android.settings.SettingsManager;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PageLoadTest;

@RunWith(RobolectricTestRunner.class)
public class DrarinoStatsReporterTest {
    private HttpServer http;

    @After
    public void tearDown() {
        http.stop(0);
    }

    @Test
    public void theStartIsPingedASettingChangeIsReportedWhenTheAlarmFiresAndAPageADayLaterPingsAgain() throws Exception {
        final List<String> posted = new CopyOnWriteArrayList<String>();
        final Map<String, String> pinged = new ConcurrentHashMap<String, String>();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/v1/browser_event", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            LocalHttp.reply(exchange, 200, body);
        });
        http.createContext("/", exchange -> {
            pinged.put(exchange.getRequestURI().getPath(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        http.start();
        String server = "http://127.0.0.1:" + http.getAddress().getPort();
        AppStart.switches("--stats-server-url=" + server + " --ping-server-url=" + server);
        OperaMainActivity main = AppStart.launch().get();

        // The settings row's switch writes the key; the main activity logs the change.
        SettingsManager.getInstance().setBoolean("show_screenlock_message", false);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, DrarinoStatsReporter.AlarmReceiver.class));
        for (int i = 0; i < 200 && (posted.isEmpty() || !pinged.containsKey("/stat.php")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        JSONArray events = new JSONObject(posted.get(0)).getJSONArray("events");
        boolean found = false;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if ("screenlock_notif_toggle".equals(e.optString("name"))) {
                found = true;
                assertEquals(0, e.getInt("value"));
            }
        }
        assertTrue(posted.get(0), found);
        // The startup ping of a first launch, and the daily distribution ping.
        assertEquals("1", new JSONObject(pinged.get("/stat.php")).getString("act"));
        assertTrue(pinged.containsKey("/dds.php"));

        // A day and an hour later (the startup ping's last send moved back), a page that opens sends the day's ping.
        Field lastSend = PeriodJSONPing.class.getDeclaredField("lastSendTime");
        lastSend.setAccessible(true);
        lastSend.setLong(StartupPing.getInstance(), System.currentTimeMillis() - 25 * 3600 * 1000L);
        pinged.remove("/stat.php");
        PageLoadTest.open(main, "http://localhost/a.html");
        for (int i = 0; i < 200 && !pinged.containsKey("/stat.php"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(pinged.containsKey("/stat.php"));
    }
}
