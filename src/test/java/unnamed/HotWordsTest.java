package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.HotWordsSuggestionView;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.search.Location;
import com.opera.android.utilities.CommandLine;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotWordsTest {
    private final List<NavigationRequest> opened = new ArrayList<NavigationRequest>();
    private HttpServer server;

    @Subscribe
    public void onNavigation(NavigationRequest request) {
        opened.add(request);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        CommandLine.initFromFile("/nonexistent");
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    @Test
    public void theServersHotWordsShowInTheStartPageBarAndTheEmptyOmnibox() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/SearchHotWords/config.xml", exchange -> {
            String engine = SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine().getId();
            byte[] body = ("<SearchHotWords><HotWordItem searchEngineID='" + engine + "'>"
                    + "<HotWord url='http://hot.example.com/s?w=tides' label='tides'/></HotWordItem></SearchHotWords>")
                    .getBytes(StandardCharsets.UTF_8);
            LocalHttp.reply(exchange, 200, body);
        });
        server.start();
        AppStart.switches("--pushed-content-url=http://127.0.0.1:" + server.getAddress().getPort());

        OperaMainActivity main = AppStart.launch().get();
        EventDispatcher.register(this);
        for (int i = 0; i < 50 && LocalSuggestionsTest.type(main, "").isEmpty(); i++) {
            Thread.sleep(100);
        }
        View row = LocalSuggestionsTest.row(main, 0);
        assertTrue(row instanceof HotWordsSuggestionView);
        View word = ((ViewGroup) ((ViewGroup) row.findViewById(R.id.container)).getChildAt(0)).getChildAt(0);
        assertEquals("tides", ((TextView) word).getText().toString());
        word.performClick();
        AppStart.idle();
        assertEquals("http://hot.example.com/s?w=tides", opened.get(opened.size() - 1).url);

        // Out of the omnibox, the omnibar shows the hot words in turn: as its hint and on the start page's bar.
        AppStart.idle();
        AppStart.idle();
        assertEquals("tides", main.<TextView>findViewById(R.id.search_engine_title).getText().toString());
        assertEquals("tides", main.<TextView>findViewById(R.id.url_field).getHint().toString());
    }

    @Test
    public void aPushWithoutTheListIsRefusedAndIncompleteWordsAreDropped() throws Exception {
        com.opera.android.search.SearchHotWordsManager manager = com.opera.android.search.SearchHotWordsManager.getInstance();
        assertFalse(manager.onNewPushedContent("<SearchEngines/>".getBytes(StandardCharsets.UTF_8)));
        assertFalse(manager.onNewPushedContent("<SearchHotWords><HotWordItem".getBytes(StandardCharsets.UTF_8)));

        java.util.Map<String, HotWordsParser.HotWordGroup> groups = HotWordsParser.parseHotWords(new java.io.ByteArrayInputStream((
                "<SearchHotWords><HotWordItem searchEngineID='bd'><HotWord url='http://b.example.com/' label='b'/></HotWordItem>"
                + "<HotWordItem searchEngineID='bd'><HotWord url='http://c.example.com/' label='c' originalUrl='http://o.example.com/'/>"
                + "<HotWord url='http://d.example.com/'/></HotWordItem></SearchHotWords>").getBytes(StandardCharsets.UTF_8)));
        // A later item of the same engine replaces the earlier one; a word without its label is dropped.
        assertEquals(1, groups.size());
        List<HotWordsParser.HotWord> words = groups.get("bd").getHotWords();
        assertEquals(1, words.size());
        assertTrue(words.get(0).getUrl().startsWith("http://c.example.com/?originalUrl="));
    }

    @Test
    public void aWordWithAnOriginalUrlButNoUrlIsDroppedAlone() throws Exception {
        byte[] xml = ("<SearchHotWords><HotWordItem searchEngineID='bd'><HotWord label='a' originalUrl='http://o.example.com/'/>"
                + "<HotWord url='http://b.example.com/' label='b'/></HotWordItem></SearchHotWords>").getBytes(StandardCharsets.UTF_8);
        assertTrue(com.opera.android.search.SearchHotWordsManager.getInstance().onNewPushedContent(xml));
        List<HotWordsParser.HotWord> words = HotWordsParser.parseHotWords(new java.io.ByteArrayInputStream(xml)).get("bd").getHotWords();
        assertEquals(1, words.size());
        assertEquals("http://b.example.com/", words.get(0).getUrl());
    }

    @Test
    public void theOriginalUrlOfAWordWhoseFragmentHoldsAQuestionMarkStartsTheQuery() throws Exception {
        java.util.Map<String, HotWordsParser.HotWordGroup> groups = HotWordsParser.parseHotWords(new java.io.ByteArrayInputStream((
                "<SearchHotWords><HotWordItem searchEngineID='bd'><HotWord url='http://m.example.com/#/list?tab=2' label='m'"
                + " originalUrl='http://o.example.com/'/></HotWordItem></SearchHotWords>").getBytes(StandardCharsets.UTF_8)));
        assertEquals("http://m.example.com/?originalUrl=http%3A%2F%2Fo.example.com%2F#/list?tab=2",
                groups.get("bd").getHotWords().get(0).getUrl());
    }
}
