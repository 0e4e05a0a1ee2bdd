package com.opera.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.daemon.DrarinoDaemonService;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MessagesPreloadIntervalServiceTest {
    private HttpServer http;

    @After
    public void tearDown() {
        http.stop(0);
    }

    @Test
    public void theScreenGoingOffSchedulesAPreloadWhoseAlarmAsksTheNewsServer() throws Exception {
        final List<String> asked = new CopyOnWriteArrayList<String>();
        http = LocalHttp.serve(exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            LocalHttp.reply(exchange, 404, null);
        });
        AppStart.switches("--news-server-url=http://127.0.0.1:" + http.getAddress().getPort());
        Application app = RuntimeEnvironment.getApplication();
        // Preloaded messages go to the notification bar, the first one an hour after the last.
        OnlineConfiguration.getInstance().onNewPushedContent(
                "{\"message\":{\"enabled\":true,\"displayMode\":2}}".getBytes());
        AppStart.launch();
        Intent daemon;
        while (!(daemon = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                .equals(DrarinoDaemonService.class.getName())) {
        }
        // Held as the system holds a service: the screen monitor keeps its listeners weakly.
        DrarinoDaemonService service = Robolectric.buildService(DrarinoDaemonService.class, daemon).create().startCommand(0, 1).get();
        asked.clear();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppStart.idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(MessagesPreloadIntervalService.OnAlarmReceive.class.getName())) {
                alarm = a;
            }
        }
        assertNotNull(alarm);
        assertEquals(30 * 60000L, alarm.interval);

        // The alarm fires: its receiver starts the service, which runs the daemon's preload.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent wake;
        while (!(wake = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                .equals(MessagesPreloadIntervalService.class.getName())) {
        }
        Robolectric.buildIntentService(MessagesPreloadIntervalService.class, wake).create().handleIntent();
        for (int i = 0; i < 200 && asked.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(asked.isEmpty());
        service.stopSelf();
    }
}
