package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The coin task page's script opens the invitation-code page and the invite-friends share. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    static WebView webViewIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T extends Fragment> T shown(OperaMainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static void assertToast(OperaMainActivity main, String text) {
        assertNotNull(text, NewsFlowTest.findText(ShadowToast.getLatestToast().getView(), text));
    }

    @Test
    public void theTaskPageOpensTheInviteCodePageAndTheInviteShare() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.bottom_navigation_bar_task).performClick();
        AppStart.idle();
        WebView page = webViewIn(shown(main, TaskFragment.class).getView());
        InviteJsBridge bridge = (InviteJsBridge) shadowOf(page).getJavascriptInterface("DrarinoJsInterface");

        bridge.writeInviteCode();
        AppStart.idle();
        View codePage = shown(main, InviteCodeFragment.class).getView();
        // An empty code is refused on the device (UserCenterLoginTest submits a given one).
        codePage.findViewById(R.id.submit).performClick();
        AppStart.idle();
        assertToast(main, "请填写邀请码");

        bridge.inviteFriend("Join", "Coins for both of us", "http://tasks.example/invite");
        AppStart.idle();
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(share.isShowing());
        // WeChat shares go to the sharer plugin, which the plugin server has not listed yet.
        View weixin = share.getContentView().findViewById(R.id.image_weixin);
        assertTrue(weixin.isShown() && weixin.getWidth() > 0 && weixin.getHeight() > 0);
        weixin.performClick();
        AppStart.idle();
        assertFalse(share.isShowing());
        assertToast(main, main.getString(R.string.plugin_loading));
    }

    @Test
    public void aPageOpenedFromTheTaskPageGetsNoUserInfo() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.bottom_navigation_bar_task).performClick();
        AppStart.idle();
        WebView page = webViewIn(shown(main, TaskFragment.class).getView());
        InviteJsBridge bridge = (InviteJsBridge) shadowOf(page).getJavascriptInterface("DrarinoJsInterface");
        assertTrue(bridge.getUserInfo().contains("X-Package-Name"));

        page.loadUrl("http://news.example/story.html");
        AppStart.idle();
        assertEquals("", bridge.getUserInfo());
    }
}
