package com.opera.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;
import com.opera.android.utilities.CommandLine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.FeedbackFragment;
import unnamed.SettingsAdapter;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private static FeedbackFragment feedback(OperaMainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FeedbackFragment && f.isVisible()) {
                return (FeedbackFragment) f;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        CommandLine.initFromFile("/nonexistent");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reportProblemRowOpensTheFeedbackPageOfTheSwitchsServerOnce() throws Exception {
        AppStart.switches("--feedback-server-url=http://127.0.0.1:8123");
        Intent intent = new Intent("com.opera.android.action.SHOW_SETTINGS");
        intent.putExtra("section_type", SettingsAdapter.SectionType.HELP.ordinal());
        OperaMainActivity main = AppStart.launch(intent).get();
        // The user scrolls the settings list down to its help section.
        ((ListView) main.findViewById(R.id.settings_content)).setSelection(2);
        AppStart.idle();
        assertTrue(main.findViewById(R.id.settings_report_problem).isShown());
        main.findViewById(R.id.settings_report_problem).performClick();
        AppStart.idle();

        FeedbackFragment page = feedback(main);
        assertNotNull(page);
        WebView web = (WebView) page.getView().findViewById(R.id.webkit);
        assertEquals("http://127.0.0.1:8123", shadowOf(web).getLastLoadedUrl());
        // A page of its own: the title bar over the web page's area, nothing of the start page.
        OperaStartActivityTest.assertShown(page.getView().findViewById(R.id.fragment_back_button));
        OperaStartActivityTest.assertShown(page.getView().findViewById(R.id.fragment_title_text));
        OperaStartActivityTest.assertShown((View) web.getParent());
        OperaStartActivityTest.assertStartPageCovered(main);
        // A second request while it shows adds no second page.
        int entries = main.getSupportFragmentManager().getBackStackEntryCount();
        EventDispatcher.post(new ShowFeedbackEvent());
        AppStart.idle();
        assertEquals(entries, main.getSupportFragmentManager().getBackStackEntryCount());

        page.getView().findViewById(R.id.fragment_back_button).performClick();
        AppStart.idle();
        assertNull(feedback(main));
    }
}
