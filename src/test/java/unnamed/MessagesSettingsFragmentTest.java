package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.pushsdk.PushService;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesSettingsFragmentTest {
    private static MessagesSettingsFragment shown(OperaMainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessagesSettingsFragment && f.isVisible()) {
                return (MessagesSettingsFragment) f;
            }
        }
        return null;
    }

    @Test
    public void messagesRowOpensItsSwitchesWhichWriteTheirSettingsAndStopPush() throws Exception {
        Intent intent = new Intent("com.opera.android.action.SHOW_SETTINGS");
        intent.putExtra("section_type", SettingsAdapter.SectionType.ADVANCED.ordinal());
        OperaMainActivity main = AppStart.launch(intent).get();
        ((ListView) main.findViewById(R.id.settings_content)).setSelection(1);
        AppStart.idle();
        main.findViewById(R.id.settings_messages_settings).performClick();
        AppStart.idle();
        MessagesSettingsFragment page = shown(main);
        assertNotNull(page);

        View favNotify = page.getView().findViewById(R.id.settings_add_fav_notify);
        boolean before = SettingsManager.getInstance().isAddFavNotifyEnabled();
        favNotify.findViewById(R.id.toggle).performClick();
        assertEquals(!before, SettingsManager.getInstance().isAddFavNotifyEnabled());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        assertTrue(SettingsManager.getInstance().isShowSystemNotificationBarMessage());
        page.getView().findViewById(R.id.settings_show_system_notification_bar_message)
                .findViewById(R.id.toggle).performClick();
        AppStart.idle();
        assertFalse(SettingsManager.getInstance().isShowSystemNotificationBarMessage());
        // Push stops with the notification bar messages.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushService.class.getName(), stop.getComponent().getClassName());
        assertEquals("com.opera.android.pushsdk.action.internal.STOP", stop.getAction());

        page.getView().findViewById(R.id.back).performClick();
        AppStart.idle();
        assertFalse(page.isAdded());
    }
}
