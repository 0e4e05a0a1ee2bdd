package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntentHandlerTest {
    @Test
    public void theAppsOwnIntentsOpenTheirScreens() throws Exception {
        ActivityController<OperaMainActivity> main = AppStart.launch();
        OperaStartActivityTest.deliver(main, new Intent("com.opera.android.action.SHOW_DOWNLOADS"));
        assertEquals("DownloadsFragment", OperaStartActivityTest.shownFragment(main.get()));
        OperaStartActivityTest.deliver(main, new Intent("com.opera.android.action.SHOW_SETTINGS"));
        assertEquals("SettingsFragment2", OperaStartActivityTest.shownFragment(main.get()));
        OperaStartActivityTest.deliver(main, new Intent("com.opera.android.action.SHOW_MESSAGE_SETTINGS"));
        assertEquals("MessagesSettingsFragment", OperaStartActivityTest.shownFragment(main.get()));
    }

}
