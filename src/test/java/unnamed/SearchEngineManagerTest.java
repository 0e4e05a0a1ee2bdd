package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.search.Location;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchEngineManagerTest {
    private static final String ENGINES = "<SearchEngines>"
            + "<SearchEngine id='one' name='One' url='http://one.example.com/s?q=%s' default='true'/>"
            + "<SearchEngine id='two' name='Two' url='http://two.example.com/s?q=%s'/>"
            + "<SearchEngine id='three' name='Three' url='http://three.example.com/s?q=%s'/>"
            + "<SearchEngine id='four' name='Four' url='http://four.example.com/s?q=%s'/>"
            + "<SearchEngine id='five' name='Five' url='http://five.example.com/s?q=%s'/>"
            + "</SearchEngines>";

    private HttpServer server;
    public final List<String> opened = new ArrayList<String>();

    @Subscribe
    public void onNavigation(NavigationRequest request) {
        opened.add(request.url);
    }

    /** The pushed-content server on this machine: serves the engine list. */
    private void serve() throws Exception {
        server = LocalHttp.serve(exchange -> {
            byte[] body = ENGINES.getBytes(StandardCharsets.UTF_8);
            boolean engines = exchange.getRequestURI().getPath().equals("/SearchEngines/config.xml");
            LocalHttp.reply(exchange, engines ? 200 : 404, engines ? body : null);
        });
        AppStart.switches("--pushed-content-url=http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The device is on Wi-Fi, where the engine list is checked at the start. */
    static void onWifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        server.stop(0);
        EventDispatcher.unregister(this);
    }

    /** Starts on Wi-Fi with the pushed engines and opens the omnibox's engine menu. */
    private OperaMainActivity openEngineMenu() throws Exception {
        // Each test is a new process: no engine list or pick of an earlier test's.
        ReflectionHelpers.setStaticField(SearchEngineManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DrarinoPushedContentManager.class, "sInstance", null);
        serve();
        onWifi();
        OperaMainActivity main = AppStart.launch().get();
        SearchEngineManager engines = SearchEngineManager.getInstance();
        for (int i = 0; i < 50 && engines.getRecentEngines().size() < 3; i++) {
            Thread.sleep(100);
            AppStart.idle();
        }
        assertEquals("one", SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine().getId());

        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        main.findViewById(R.id.search_engine_button).performClick();
        AppStart.idle();
        return main;
    }

    /** The search ends in the navigation request that the tab takes, and its page loads it. */
    private void searchGoesToThree(OperaMainActivity main) {
        EventDispatcher.register(this);
        EditText field = main.findViewById(R.id.url_field);
        field.setText("red fox");
        main.findViewById(R.id.action_button).performClick();
        AppStart.idle();
        assertEquals("http://three.example.com/s?q=red+fox", opened.get(0));
        assertEquals("http://three.example.com/s?q=red+fox", Shadows.shadowOf(((WebviewBrowserView) main.getTabManager()
                .getCurrentTab().getTabController().loadingPart.browser).getWebView2()).getLastLoadedUrl());
    }

    @Test
    public void pickedEngineSearchesWhatIsTypedInTheOmnibox() throws Exception {
        OperaMainActivity main = openEngineMenu();
        main.findViewById(R.id.search_engine_history_2).performClick();
        AppStart.idle();
        assertEquals("three", SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine().getId());
        // The engine left behind heads the recent ones that the menu offers.
        assertEquals("one", SearchEngineManager.getInstance().getRecentEngines().get(0).getId());
        searchGoesToThree(main);
    }

    @Test
    public void theMoreEnginesPanelShowsEachEngineInRows() throws Exception {
        OperaMainActivity main = openEngineMenu();
        main.findViewById(R.id.more_search_engines).performClick();
        AppStart.idle();
        View panel = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        // Four engines a row: the fifth shows under the first.
        GridView grid = panel.findViewById(R.id.grid);
        assertEquals(5, grid.getChildCount());
        assertTrue(grid.getChildAt(3).getLeft() > grid.getChildAt(0).getLeft());
        assertTrue(grid.getChildAt(4).getTop() > grid.getChildAt(0).getTop());
        assertTrue(grid.getChildAt(4).getBottom() <= grid.getHeight());

        View three = grid.getChildAt(2);
        assertEquals("Three", ((TextView) three.findViewById(R.id.title)).getText().toString());
        three.findViewById(R.id.logo).performClick();
        AppStart.idle();
        assertTrue(main.<EditText>findViewById(R.id.url_field).getHint().toString().startsWith("Search with Three"));
        searchGoesToThree(main);
    }
}
