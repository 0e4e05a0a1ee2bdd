package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.newsflow.channelmanager.ChannelManager;
import com.opera.newsflow.sourceadapter.novel17k.Novel17kApi;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The novel channel that a pushed news config names, served by a novel server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NovelChannelTest extends NewsTestBase {
    private static String novel(String id, String title) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"desc\":\"A story\",\"images\":[\"http://127.0.0.1:9/c.png\"],"
                + "\"source\":\"Someone\",\"detailUrl\":\"http://127.0.0.1:9/" + id + "\"}";
    }

    @Test
    public void theNovelsTabShowsTheNovelServersBooksAndOpensOne() throws Exception {
        final List<String> posts = new ArrayList<String>();
        HttpServer novels = LocalHttp.serve(ex -> {
            posts.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A book without a cover is left out; the one book left shows under the bundled header row.
            LocalHttp.reply(ex, 200, ("{\"code\":0,\"data\":[" + novel("b1", "Local novel")
                    + ",{\"id\":\"b3\",\"title\":\"No cover\"}]}").getBytes(StandardCharsets.UTF_8));
        });
        AppStart.switches("--news-server-url=" + server.url + " --novel-server-url=http://127.0.0.1:" + novels.getAddress().getPort());
        // The news config as an earlier start's pushed-content check left it: a novel provider's channel.
        File config = DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(PushedContentType.NEWS_CONFIG_V2);
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"providers\":[{\"id\":\"DRARINO\",\"name\":\"D\",\"channels\":[{\"name\":\"Recommended\",\"id\":\"tuijian\"}],"
                + "\"defaults\":[\"tuijian\",\"xiaoshuo\"]},{\"id\":\"NOVEL_17K\",\"name\":\"N\",\"channels\":[{\"name\":\"Novels\","
                + "\"type\":\"DRARINO_NOVEL_17K\",\"id\":\"xiaoshuo\"}]}],\"profiles\":[{\"id\":\"p\",\"base_provider\":\"DRARINO\","
                + "\"overrides\":{\"xiaoshuo\":\"NOVEL_17K\"}}],\"profile_weights\":{\"p\":1}}").getBytes(StandardCharsets.UTF_8));
        // The app's channel manager read its config at its creation; the next start reads it again.
        Field initialized = ChannelManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(ChannelManager.getInstance(), false);
        ChannelManager.getInstance().initialize();
        try {
            OperaMainActivity main = launchWithNews().get();
            ((View) NewsFlowTest.findText(main.getWindow().getDecorView(), "Novels").getParent()).performClick();
            NewsServer.settle();

            assertEquals(posts.toString(), 1, posts.size());
            assertTrue(posts.get(0), posts.get(0).startsWith("/bang/partnerapi.php {") && posts.get(0).contains("\"pageIndex\":1,\"catId\":\"xiaoshuo\""));
            View page = ((NewsFlowPager) main.findViewById(com.drarino.browser.R.id.news_main_view)).getCurrentPage().getView();
            assertTrue(NewsFlowTest.findText(page, "Rankings") != null && NewsFlowTest.findText(page, "No cover") == null);
            ((View) NewsFlowTest.findText(page, "Local novel").getParent().getParent()).performClick();
            NewsServer.settle();
            assertEquals("http://127.0.0.1:9/b1", main.getTabManager().getCurrentTab().getThumbnailUrl());
        } finally {
            novels.stop(0);
        }
    }

    @Test
    public void onlyACodeZeroObjectCountsAndNotModifiedMeansNothingNew() throws Exception {
        final String[] answer = new String[2];
        HttpServer novels = LocalHttp.serve(ex -> LocalHttp.reply(ex, Integer.parseInt(answer[0]),
                answer[1] == null ? null : answer[1].getBytes(StandardCharsets.UTF_8)));
        AppStart.switches("--novel-server-url=http://127.0.0.1:" + novels.getAddress().getPort());
        try {
            String[][] cases = {{"200", "{\"code\":1,\"data\":[]}", "false null"}, {"200", "[]", "false null"},
                    {"500", "{}", "false null"}, {"304", null, "true null"}, {"200", "{\"code\":0,\"data\":[]}", "true []"}};
            for (String[] c : cases) {
                answer[0] = c[0];
                answer[1] = c[1];
                final String[] got = new String[1];
                Novel17kApi.loadItems(org.robolectric.RuntimeEnvironment.getApplication(), "xiaoshuo",
                        (success, msg, url, list) -> got[0] = success + " " + list);
                for (int i = 0; i < 30 && got[0] == null; i++) {
                    Thread.sleep(50);
                    AppStart.idle();
                }
                assertEquals(c[0] + " " + c[1], c[2], got[0]);
            }
        } finally {
            novels.stop(0);
        }
    }

    @Test
    public void aPushedNewsConfigNeedsAProviderWithAKnownChannelAndAProfile() {
        String provider = "{\"id\":\"NOVEL_17K\",\"name\":\"N\",\"channels\":[{\"name\":\"Novels\",\"type\":\"DRARINO_NOVEL_17K\",\"id\":\"x\"}]}";
        String profile = "{\"id\":\"p\",\"base_provider\":\"NOVEL_17K\"}";
        assertTrue(ChannelManager.getInstance().onNewPushedContent(("{\"providers\":[" + provider + "],\"profiles\":[" + profile + "]}").getBytes()));
        for (String bad : new String[] {"{\"providers\":[" + provider + "],\"profiles\":[]}",
                "{\"providers\":[" + provider.replace("DRARINO_NOVEL_17K", "DRARINO_AUDIO") + "],\"profiles\":[" + profile + "]}",
                "{\"providers\":[" + provider.replace("\"id\":\"x\"", "\"id\":\"\"") + "],\"profiles\":[" + profile + "]}",
                "{\"providers\":[" + provider + "],\"profiles\":[" + profile.replace("NOVEL_17K", "DRARINO") + "]}", "not json"}) {
            assertFalse(bad, ChannelManager.getInstance().onNewPushedContent(bad.getBytes()));
        }
    }
}
