package unnamed;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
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

@RunWith(RobolectricTestRunner.class)
public class SearchEngineManagerTest {
    private static final String ENGINES = "<SearchEngines>"
            + "<SearchEngine id='one' name='One' url='http://one.example.com/s?q=%s' default='true'/>"
            + "<SearchEngine id='two' name='Two' url='http://two.example.com/s?q=%s'/>"
            + "<SearchEngine id='three' name='Three' url='http://three.example.com/s?q=%s'/>"
            + "<SearchEngine id='four' name='Four' url='http://four.example.com/s?q=%s'/>"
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

    @Test
    public void pickedEngineSearchesWhatIsTypedInTheOmnibox() throws Exception {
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
        main.findViewById(R.id.search_engine_history_2).performClick();
        AppStart.idle();
        assertEquals("three", SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine().getId());
        // The engine left behind heads the recent ones that the menu offers.
        assertEquals("one", engines.getRecentEngines().get(0).getId());

        // The search ends in the navigation request that the tab takes, and its page loads it.
        EventDispatcher.register(this);
        EditText field = main.findViewById(R.id.url_field);
        field.setText("red fox");
        main.findViewById(R.id.action_button).performClick();
        AppStart.idle();
        assertEquals("http://three.example.com/s?q=red+fox", opened.get(0));
        assertEquals("http://three.example.com/s?q=red+fox", Shadows.shadowOf(((WebviewBrowserView) main.getTabManager()
                .getCurrentTab().getTabController().loadingPart.browser).getWebView2()).getLastLoadedUrl());
    }
}
