package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drarino.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Tab;

@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {
    @Test
    public void theTabsOpenAtTheLastStopAreOfferedAndRestoredAtTheNextStart() throws Exception {
        ActivityController<OperaMainActivity> first = AppStart.launch();
        unnamed.PageLoadTest.open(first.get(), "http://localhost/a.html");
        first.pause().stop();
        ShadowDialog.reset(); // the first run's dialogs are not the next start's

        OperaMainActivity main = AppStart.launch().get();
        View restore = main.findViewById(R.id.action_button);
        OperaStartActivityTest.assertShown(restore);
        restore.performClick();
        AppStart.idle();
        Tab tab = main.getTabManager().getCurrentTab();
        assertEquals("http://localhost/a.html", tab.getUrl());
    }

    /** Private pages leave no trace: nothing of them is offered at the next start. */
    @Test
    public void aPrivateTabIsNotSaved() throws Exception {
        ActivityController<OperaMainActivity> first = AppStart.launch();
        PrivateModeTest.clickPrivate(first.get());
        unnamed.PageLoadTest.open(first.get(), "http://localhost/p.html");
        first.pause().stop();
        ShadowDialog.reset();

        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.action_button).performClick();
        AppStart.idle();
        for (Tab tab : main.getTabManager().getTabs()) {
            assertFalse(tab.getUrl().contains("p.html"));
        }
    }
}
