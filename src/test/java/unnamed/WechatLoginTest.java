package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.drarino.browser.R;
import com.drarino.browser.wxapi.WXEntryActivity;
import com.drarino.servers.AccountServer;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.CommandLine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** WeChat sign-in from the login page, through the WeChat SDK stand-in and the installed WeChat app. */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {
    private AccountServer server;

    @After
    public void tearDown() {
        server.stop();
        CommandLine.initFromFile("/nonexistent");
    }

    @Test
    public void weChatsAnswerCountsOnlyWithTheStateTheRequestCarried() throws Exception {
        server = new AccountServer();
        AppStart.switches("--account-server-url=" + server.url() + " --coin-server-url=" + server.url());
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        pm.installPackage(wechat);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.bottom_navigation_bar_usercenter).performClick();
        NewsServer.settle();
        main.findViewById(R.id.wechat_login).performClick();
        AppStart.idle();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(launcher, asked.getComponent());
        assertEquals("snsapi_userinfo", asked.getStringExtra("wx_scope"));
        assertNotNull(asked.getStringExtra("wx_state"));

        // An answer that claims success under another state is refused, and nothing is sent.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("wx_errcode", 0)
                .putExtra("wx_code", "c1").putExtra("wx_state", "forged")).setup();
        NewsServer.settle();
        assertNotNull(NewsFlowTest.findText(ShadowToast.getLatestToast().getView(),
                main.getString(R.string.user_center_bind_wechat_failed)));
        assertTrue(server.users().isEmpty());
        // The answer with the request's own state goes on to AccountApi, whose requests are signed
        // by the native OperaApplication.validate that the build does not make: sign-in ends there.
    }
}
