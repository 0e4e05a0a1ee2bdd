package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.drarino.browser.R;
import com.drarino.servers.AccountServer;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.CommandLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sign-in page from the bottom bar's "mine" button, with an account server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterLoginTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        AppStart.switches("--account-server-url=" + server.url() + " --coin-server-url=" + server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        CommandLine.initFromFile("/nonexistent");
    }

    @Test
    public void mineOpensTheLoginPageWhichChecksThePhoneBeforeAsking() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.bottom_navigation_bar_usercenter).performClick();
        NewsServer.settle();
        assertTrue(main.findViewById(R.id.phone_num).isShown());

        // A number that is not eleven digits from 1 is refused on the device; nothing is sent.
        ((EditText) main.findViewById(R.id.phone_num)).setText("2380013800");
        main.findViewById(R.id.request_verify_code).performClick();
        NewsServer.settle();
        assertNotNull(NewsFlowTest.findText(ShadowToast.getLatestToast().getView(), main.getString(R.string.user_center_verify_phone_error)));
        assertNull(server.sentCode("2380013800"));
        assertFalse(UserCenterManager.getInstance().isLoggedIn());
        // Past this check every account request is signed by the native OperaApplication.validate,
        // whose library the build does not make, so a sign-in ends there.
    }
}
