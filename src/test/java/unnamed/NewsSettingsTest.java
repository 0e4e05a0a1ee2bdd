package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news row of the settings turns the start page's news on and off. */
@RunWith(RobolectricTestRunner.class)
public class NewsSettingsTest extends NewsTestBase {
    @Test
    public void theNewsRowShowsAndRemovesTheNewsOfTheStartPage() throws Exception {
        Intent intent = new Intent("com.opera.android.action.SHOW_SETTINGS");
        intent.putExtra("section_type", SettingsAdapter.SectionType.ADVANCED.ordinal());
        intent.putExtra("resource_id", R.id.settings_newsflow_enable);
        OperaMainActivity main = AppStart.launch(intent).get();
        View toggle = main.findViewById(R.id.settings_newsflow_enable).findViewById(R.id.toggle);
        assertNull(main.findViewById(R.id.news_main_view));

        toggle.performClick();
        NewsServer.settle();
        assertTrue(SettingsManager.getInstance().isNewsflowEnabled());
        assertNotNull(main.findViewById(R.id.news_main_view));
        assertTrue(server.requests.toString(), server.requests.get(0).startsWith("/v2/fetch_newest?"));

        toggle.performClick();
        AppStart.idle();
        assertFalse(SettingsManager.getInstance().isNewsflowEnabled());
        assertNull(main.findViewById(R.id.news_main_view));
    }
}
