package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.settings.SettingsManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pushed channel guide card in the recommended news feed. */
@RunWith(RobolectricTestRunner.class)
public class ChannelGuideCardTest {
    private NewsServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theRecommendedFeedShowsThePushedChannelCardWhoseTileOpensItsChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What earlier starts' pushes left: the online configuration turning cards on, and the card's channels.
        OnlineConfiguration.getInstance().onNewPushedContent("{\"homeNews\":{\"cardSwitch\":1}}".getBytes());
        File config = new File(app.getApplicationInfo().dataDir, "drarino/pushedcontent/RecommendCardConfig/config.json");
        config.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("{\"channel_guide_card\":{\"contents\":["
                    + "{\"id\":\"shipin\",\"name_cn\":\"Clips\",\"name_eng\":\"clips\",\"position\":1},"
                    + "{\"id\":\"meitu\",\"name_cn\":\"Photos\",\"name_eng\":\"photos\"},"
                    + "{\"id\":\"joke\",\"name_cn\":\"Fun\",\"name_eng\":\"fun\"},"
                    + "{\"id\":\"tuijian\",\"name_cn\":\"Picks\",\"name_eng\":\"picks\"}]}}");
        }
        // The app's channel manager has already read them at its creation; the next start reads them again.
        CardManager.getInstance().init(app);
        server = new NewsServer();
        OperaMainActivity main = AppStart.launch().get();
        SettingsManager.getInstance().setBoolean("newsflow_enable", true);
        NewsServer.settle();

        View root = main.getWindow().getDecorView();
        assertNotNull(NewsFlowTest.findText(root, "Local headline"));
        TextView tile = NewsFlowTest.findText(root, "Clips");
        assertNotNull(NewsFlowTest.findText(root, "Photos"));
        ((View) tile.getParent()).performClick();
        AppStart.idle();
        NewsFlowPager pager = (NewsFlowPager) main.findViewById(com.drarino.browser.R.id.news_main_view);
        assertEquals("shipin", pager.getCurrentPage().getChannel().getId());
    }
}
