package com.opera.android.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.opera.android.AppStart;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.permanent.PermanentService;
import com.opera.android.pushsdk.PushService;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrarinoDaemonServiceTest {
    private static Intent nextService(Application app, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theStartKeepsTheDaemonWhichSyncsPushWhenTheScreenGoesOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OnlineConfiguration.getInstance().onNewPushedContent("{\"message\":{\"enabled\":true}}".getBytes());
        AppStart.launch();
        Intent daemon = nextService(app, DrarinoDaemonService.class);
        assertNotNull(daemon);
        // The screen monitor keeps its listeners weakly: the test holds the daemon while it listens.
        DrarinoDaemonService service = Robolectric.buildService(DrarinoDaemonService.class, daemon)
                .create().startCommand(0, 1).get();
        assertEquals(SettingsManager.StartMode.NORMAL, SettingsManager.getInstance().getStartMode());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppStart.idle();
        Intent push = nextService(app, PushService.class);
        assertEquals("com.opera.android.pushsdk.action.internal.START", push.getAction());
        assertNotNull(service);

        // The keep-alive service started in a mode hands it to the daemon and syncs push too.
        Intent keep = new Intent(app, PermanentService.class).putExtra("mode", "permanent");
        Robolectric.buildService(PermanentService.class, keep).create().startCommand(0, 2);
        AppStart.idle();
        assertEquals("permanent", nextService(app, DrarinoDaemonService.class).getStringExtra("mode"));
        assertNotNull(nextService(app, PushService.class));
    }
}
