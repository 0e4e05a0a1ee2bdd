package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAgentSettingTest {
    @Test
    public void pagesOpenedAfterTheChoiceIdentifyAsTheChosenDevice() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView mobile = PageLoadTest.open(main, "http://localhost/a.html");
        assertTrue(mobile.getSettings().getUserAgentString().contains("Mobile Safari"));

        SettingsManager.getInstance().setInt("user_agent", SettingsManager.UserAgent.DESKTOP.ordinal());
        WebView desktop = PageLoadTest.open(main, "http://localhost/b.html");
        String agent = desktop.getSettings().getUserAgentString();
        assertTrue(agent, agent.contains("X11; Linux x86_64"));
        assertFalse(agent.contains("Mobile"));
    }
}
