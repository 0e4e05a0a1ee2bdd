package com.opera.android.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.messages.MessagesManager;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BaseMessage;
import unnamed.PushSettings;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static final String MESSAGES = "{\"version\":3,\"next_ping\":600,\"list\":[{\"id\":\"m7\","
            + "\"type\":\"notification\",\"title\":\"Hello\",\"text\":\"News for you\","
            + "\"url\":\"http://news.test/7\",\"show_target\":2,"
            + "\"event\":{\"after\":\"0\",\"before\":\"99999999999\"}}]}";

    private HttpServer http;
    private DatagramSocket mtd;

    @After
    public void tearDown() {
        http.stop(0);
        mtd.close();
    }

    @Test
    public void aTagCheckNamingANewMessageFetchesItIntoTheMessages() throws Exception {
        final List<String> fetched = new CopyOnWriteArrayList<String>();
        http = LocalHttp.serve(exchange -> {
            fetched.add(exchange.getRequestURI().getPath());
            byte[] body = MESSAGES.getBytes(StandardCharsets.UTF_8);
            LocalHttp.reply(exchange, 200, body);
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
        AppStart.switches("--push-mtd-host=127.0.0.1 --push-server-url=http://127.0.0.1:" + http.getAddress().getPort());

        // The pushed online configuration turns messages on; the daemon syncs push when the screen
        // goes off (nearest entry the program calls).
        Application app = RuntimeEnvironment.getApplication();
        OnlineConfiguration.getInstance().onNewPushedContent("{\"message\":{\"enabled\":true}}".getBytes());
        PushManager.getInstance().syncPush();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.opera.android.pushsdk.action.internal.START", start.getAction());
        Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);

        BaseMessage message = null;
        for (int i = 0; i < 200 && message == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            message = MessagesManager.getInstance().getNotificationMessage();
            Thread.sleep(50);
        }
        assertNotNull(message);
        assertEquals("http://news.test/7", message.getUrl());
        assertEquals(1, asked[0][1]); // a tag packet with the device id
        assertEquals(4242L, PushSettings.getInstance().getSid());
        assertEquals("/7.json", fetched.get(0));
        assertEquals(0, PushSettings.getInstance().getPendingMessageId());
    }
}
