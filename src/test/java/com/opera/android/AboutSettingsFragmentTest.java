package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.opera.android.browser.BrowserGotoOperation;
import unnamed.Subscribe;

@RunWith(RobolectricTestRunner.class)
public class AboutSettingsFragmentTest {
    private final List<String> opened = new ArrayList<String>();

    @Subscribe
    public void onNavigation(BrowserGotoOperation request) {
        opened.add(request.url + " " + request.gotoType);
    }

    private static String top(OperaMainActivity main) {
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return top.getClass().getSimpleName();
    }

    @Test
    public void aboutFromTheSettingsShowsTheAgreementAndTheLicences() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        EventDispatcher.register(this);
        View menu = main.findViewById(R.id.bottom_navigation_bar_opera_menu_button_in_main_ui);
        menu.performClick();
        AppStart.idle();
        main.findViewById(R.id.function_menu_settings_button).performClick();
        AppStart.idle();
        main.findViewById(R.id.settings_content).layout(0, 0, 320, 20000);
        main.findViewById(R.id.settings_about_settings).performClick();
        AppStart.idle();
        assertEquals("AboutSettingsFragment", top(main));
        View about = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getView()
                .findViewById(R.id.container);
        assertTrue(about.findViewById(R.id.settings_version).isShown());

        OperaStartActivityTest.assertShown(about.findViewById(R.id.settings_eula));
        OperaStartActivityTest.assertShown(about.findViewById(R.id.settings_third_party));
        about.findViewById(R.id.settings_eula).performClick();
        AppStart.idle();
        assertEquals("ContentPages", top(main));
        OperaStartActivityTest.assertShown(main.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container).getView().findViewById(R.id.eula));
        main.getSupportFragmentManager().popBackStackImmediate();

        about.findViewById(R.id.settings_third_party).performClick();
        AppStart.idle();
        assertTrue(opened.toString(), opened.contains("opera:about NEW_TAB_FOREGROUND"));
        // The new tab's page asks for the licences page that the customizer names for opera:about.
        WebView page = BottomNavigationBarTest.find(main.getWindow().getDecorView(),
                "http://m.browser.example/third_party_licenses.html");
        assertTrue(page != null && page.isShown());
        // The settings close over the licences page.
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container));
    }
}
