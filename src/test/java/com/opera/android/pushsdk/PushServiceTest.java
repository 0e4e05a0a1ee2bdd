package com.opera.android.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaStartActivity;
import com.opera.android.daemon.DrarinoDaemonService;
import com.opera.android.lockscreen.ScreenLockActivity;
import com.opera.android.messages.MessagesManager;
import com.opera.android.utilities.CommandLine;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PushSettings;
import unnamed.ScreenLockCard;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /** Message 7: one for the lock screen, one for the notification bar. */
    private static final String MESSAGES = "{\"version\":3,\"next_ping\":600,\"list\":["
            + message("m7a", "Locked", "http://news.test/7a", 1) + "," + message("m7", "Hello", "http://news.test/7", 2) + "]}";

    private static String message(String id, String title, String url, int showTarget) {
        return "{\"id\":\"" + id + "\",\"type\":\"notification\",\"title\":\"" + title + "\",\"text\":\"News for you\","
                + "\"url\":\"" + url + "\",\"show_target\":" + showTarget + ",\"event\":{\"after\":\"0\",\"before\":\"99999999999\"}}";
    }

    private HttpServer http;
    private DatagramSocket mtd;
    /** The started services, held as the system holds them (the screen monitor keeps its listeners weakly). */
    private Object daemon, push;

    @After
    public void tearDown() {
        http.stop(0);
        mtd.close();
        CommandLine.initFromFile("/nonexistent");
    }

    /** Hands on the next service of the class that the app started, as the system would. */
    private static Intent startedService(Class<?> cls) {
        Intent intent;
        while (!(intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .getComponent().getClassName().equals(cls.getName())) {
        }
        return intent;
    }

    @Test
    public void aPushedOnlineConfigTurnsPushOnAndItsMessageShowsOnTheLockScreenAndAsANotification() throws Exception {
        final List<String> fetched = new CopyOnWriteArrayList<String>();
        // The pushed-content server pushes an online config with messages on; the push server
        // serves message 7.
        http = LocalHttp.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetched.add(path);
            String body = path.equals("/OnlineConfig/config.json") ? "{\"message\":{\"enabled\":true}}"
                    : path.equals("/7.json") ? MESSAGES : null;
            LocalHttp.reply(exchange, body == null ? 404 : 200, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        });
        // The tag-check server answers a tag packet with a uid reply naming message 7.
        mtd = new DatagramSocket(2012, InetAddress.getByName("127.0.0.1"));
        final byte[][] asked = new byte[1][];
        new Thread(() -> {
            try {
                DatagramPacket in = new DatagramPacket(new byte[256], 256);
                mtd.receive(in);
                asked[0] = java.util.Arrays.copyOf(in.getData(), in.getLength());
                ByteBuffer reply = ByteBuffer.allocate(24);
                reply.put((byte) 1).put((byte) 3).put((byte) 20).put((byte) 0);
                reply.putLong(4242L).putInt(1).putInt(1).putInt(7);
                mtd.send(new DatagramPacket(reply.array(), 24, in.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        }).start();
        String server = "http://127.0.0.1:" + http.getAddress().getPort();
        AppStart.switches("--pushed-content-url=" + server + " --push-mtd-host=127.0.0.1 --push-server-url=" + server);
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        for (int i = 0; i < 100 && !MessagesManager.getInstance().isPreloadEnabled(); i++) {
            Thread.sleep(50);
        }
        assertTrue(fetched.contains("/OnlineConfig/config.json"));
        daemon = Robolectric.buildService(DrarinoDaemonService.class, startedService(DrarinoDaemonService.class)).create().startCommand(0, 1).get();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the start's own activities
        }

        // The screen goes off: the daemon syncs push, and the push service checks the tags.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppStart.idle();
        push = Robolectric.buildService(PushService.class, startedService(PushService.class)).create().startCommand(0, 1).get();
        Intent lock = null;
        for (int i = 0; i < 200 && lock == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the clock runs as the wait does
            lock = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertEquals(1, asked[0][1]); // a tag packet with the device id
        assertEquals(4242L, PushSettings.getInstance().getSid());
        assertTrue(fetched.contains("/7.json"));
        assertEquals(ScreenLockActivity.class.getName(), lock.getComponent().getClassName());
        ScreenLockActivity screen = Robolectric.buildActivity(ScreenLockActivity.class, lock).setup().get();
        ViewGroup cards = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(cards.getChildAt(0) instanceof ScreenLockCard && cards.getChildAt(0).isShown());

        // The user unlocks: the message shows as a notification, whose tap opens its page.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppStart.idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the clock runs as the wait does
            Thread.sleep(50);
        }
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hello", shadowOf(posted).getContentTitle().toString());
        posted.contentIntent.send();
        AppStart.idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OperaStartActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://news.test/7", opened.getDataString());
    }
}
