package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IMEController;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.CloseFindInPageEvent;
import unnamed.FindInPageOperation;
import unnamed.FindInPageResult;
import unnamed.Subscribe;
import unnamed.WebviewBrowserView;

@RunWith(RobolectricTestRunner.class)
public class FindInPageTest {
    public static class Page {
        final List<String> asked = new ArrayList<String>();

        @Subscribe
        public void onFind(FindInPageOperation operation) {
            asked.add(operation.type + ":" + operation.text);
        }
    }

    private final Page page = new Page();
    private FindInPage bar;

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The main activity initialises the keyboard controller before any find bar exists.
        IMEController.init(activity);
        bar = (FindInPage) LayoutInflater.from(activity).inflate(R.layout.find_in_page, null);
        EventDispatcher.register(page);
    }

    @After
    public void tearDown() {
        EventDispatcher.unregister(page);
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    @Test
    public void typedTextIsFoundAndStepsThroughTheMatches() {
        bar.openFind();
        ((EditText) bar.findViewById(R.id.find_field)).setText("news");
        EventDispatcher.post(new FindInPageResult(3, 1));

        TextView count = (TextView) bar.findViewById(R.id.find_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(
                R.string.find_in_page_match_format_string, 1, 3), count.getText().toString());
        assertTrue(bar.findViewById(R.id.find_next_button).isEnabled());

        bar.findViewById(R.id.find_next_button).performClick();
        bar.findViewById(R.id.find_previous_button).performClick();
        bar.findViewById(R.id.find_close_button).performClick();
        assertEquals(Arrays.asList("START:", "UPDATE:news", "NEXT:news", "PREVIOUS:news",
                "CANCEL:news"), page.asked);
    }

    @Test
    public void oneMatchLeavesNothingToStepTo() {
        bar.openFind();
        ((EditText) bar.findViewById(R.id.find_field)).setText("x");
        EventDispatcher.post(new FindInPageResult(1, 1));
        assertFalse(bar.findViewById(R.id.find_next_button).isEnabled());
        assertFalse(bar.findViewById(R.id.find_previous_button).isEnabled());
    }

    @Test
    public void aCloseRequestClosesOnlyAnOpenBar() {
        bar.setVisibility(View.GONE);
        EventDispatcher.post(new CloseFindInPageEvent());
        assertEquals(Arrays.asList(), page.asked);

        bar.setVisibility(View.VISIBLE);
        EventDispatcher.post(new CloseFindInPageEvent());
        assertEquals(Arrays.asList("CANCEL:"), page.asked);
    }

    /** Menu, find in page: gives the find bar's field, shown. */
    private static EditText openFind(OperaMainActivity main) {
        AppStart.openMenu(main);
        View find = main.findViewById(R.id.function_menu_find_button_top);
        assertTrue(find.isShown());
        find.performClick();
        AppStart.idle();
        EditText field = (EditText) main.findViewById(R.id.find_field);
        assertTrue(field.isShown());
        field.setText("news");
        AppStart.idle();
        return field;
    }

    @Test
    @Config(shadows = StartRunner.RendererWebView.class)
    public void findOnAPageShowsItsCountAndNextMovesOn() throws Exception {
        HttpServer server = LocalHttp.serve(exchange -> LocalHttp.reply(exchange, 200,
                "<p>Some news here, more news there.</p>".getBytes(StandardCharsets.UTF_8)));
        try {
            OperaMainActivity main = AppStart.launch().get();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.html";
            BottomNavigationBarTest.open(main, url);
            WebView view = ((WebviewBrowserView) main.getTabManager().getCurrentTab().getTabController()
                    .getCurrentView()).getWebView2();
            StartRunner.render(view, url); // the renderer stand-in fetches the page, in which it finds
            openFind(main);

            TextView count = (TextView) main.findViewById(R.id.find_count);
            assertTrue(count.isShown());
            assertEquals("1/2", count.getText().toString());
            main.findViewById(R.id.find_next_button).performClick();
            AppStart.idle();
            assertEquals("2/2", count.getText().toString());
            assertTrue(page.asked.toString(), page.asked.contains("NEXT:news"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theCloseButtonAndBackCloseTheBarBackToTheAddressBar() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        BottomNavigationBarTest.open(main, "http://localhost/a.html");
        EditText field = openFind(main);
        main.findViewById(R.id.find_close_button).performClick();
        AppStart.idle();
        assertFalse(field.isShown());
        assertTrue(main.findViewById(R.id.url_field).isShown());

        openFind(main);
        BackExitTest.back(main);
        assertFalse(field.isShown());
        assertTrue(main.findViewById(R.id.url_field).isShown());
    }
}
