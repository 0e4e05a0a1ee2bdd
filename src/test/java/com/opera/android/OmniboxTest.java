package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.drarino.browser.R;
import com.opera.android.search.Location;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BrowserController;
import unnamed.NavigationRequest;
import unnamed.PageBrowserView;
import unnamed.SearchEngineManager;
import unnamed.Subscribe;

@RunWith(RobolectricTestRunner.class)
public class OmniboxTest {
    private final List<NavigationRequest> requests = new ArrayList<NavigationRequest>();

    @Subscribe
    public void onNavigation(NavigationRequest request) {
        requests.add(request);
    }

    static void type(EditText field, String text) {
        assertTrue(field.isShown());
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppStart.idle();
    }

    @Test
    public void typedUrlOpensAndTypedWordsSearch() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        EventDispatcher.register(this);
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        EditText field = (EditText) main.findViewById(R.id.url_field);
        assertTrue(field.isShown() && field.hasFocus());
        PopupWindow suggestions = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(suggestions.isShowing());

        type(field, "http://example.com/page");
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        type(main.<EditText>findViewById(R.id.url_field), "drarino news");

        assertEquals(2, requests.size());
        assertEquals("http://example.com/page", requests.get(0).url);
        assertEquals(BrowserController.OpenSource.Typed, requests.get(0).source);
        assertTrue(requests.get(1).url, requests.get(1).url.contains("drarino"));
        assertEquals(BrowserController.OpenSource.SearchQuery, requests.get(1).source);
    }

    @Test
    public void aTypedDomainOrAddressWithoutSchemeOpensAsAPage() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        EditText field = (EditText) main.findViewById(R.id.url_field);
        assertTrue(field.isShown());
        type(field, "example.com");
        BottomNavigationBarTest.load(main, "http://example.com");
        assertEquals("http://example.com", main.getTabManager().getCurrentTab().getUrl());

        field.performClick();
        AppStart.idle();
        assertTrue(field.isShown() && field.hasFocus());
        type(field, "127.0.0.1:8731/index.html");
        BottomNavigationBarTest.load(main, "http://127.0.0.1:8731/index.html");
        assertEquals("http://127.0.0.1:8731/index.html", main.getTabManager().getCurrentTab().getUrl());
    }

    @Test
    public void aColdWebSearchShowsTheEngineSearchUrl() throws Exception {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra("query", "drarino");
        // A cold start is a new process: no start page of an earlier test's activity is shown.
        PageBrowserView.activeView = null;
        OperaMainActivity main = AppStart.launch(intent).get();
        String searchUrl = SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine()
                .getSearchUrl("drarino", !SettingsManager.getInstance().getBoolean("smart_search"));
        BottomNavigationBarTest.load(main, searchUrl);

        EditText field = (EditText) main.findViewById(R.id.url_field);
        assertTrue(field.isShown());
        assertEquals(searchUrl, main.getTabManager().getCurrentTab().getUrl());
        assertEquals(UrlUtils.toDisplayUrl(searchUrl), field.getText().toString());
    }
}
