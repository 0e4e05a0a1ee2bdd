package unnamed;

import static org.junit.Assert.assertTrue;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialFarmTest {
    @Test
    public void afterAPageHomeAndTheFarmShowTheirViews() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        PageLoadTest.open(main, "http://localhost/a.html");
        main.findViewById(R.id.bottom_navigation_bar_home_button).performClick();
        AppStart.idle();
        assertTrue(main.getTabManager().getCurrentTab().getUrl().startsWith("operaui://startpage"));
        assertTrue(main.findViewById(R.id.grid).isShown());

        PageLoadTest.open(main, "http://localhost/b.html");
        EventDispatcher.post(new BrowserGotoOperation("operaui://speeddialfarm", Browser.UrlOrigin.Typed));
        AppStart.idle();
        assertTrue(main.findViewById(R.id.sdf_webview).isShown());
    }
}
