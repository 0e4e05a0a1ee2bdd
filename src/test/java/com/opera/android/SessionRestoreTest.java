package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.drarino.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.Tab;

@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {
    @Test
    public void theLastTabsComeBackWhenTheUserAsksAfterARestart() throws Exception {
        ActivityController<OperaMainActivity> first = AppStart.launch();
        BottomNavigationBarTest.open(first.get(), "http://localhost/kept.html");
        File state = first.get().getFileStreamPath("appstate.bin");
        first.pause().stop();
        for (int i = 0; i < 100 && !state.exists(); i++) {
            Thread.sleep(50);
            AppStart.idle();
        }
        assertTrue(state.exists());


        // A second start: the launcher goes straight on (the EULA was agreed to).
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Robolectric.buildActivity(OperaStartActivity.class).setup();
        OperaMainActivity second = org.robolectric.Robolectric.buildActivity(OperaMainActivity.class,
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        AppStart.idle();
        // The restore tip: BottomTipManager keeps the tip container of the process's first window.
        first.get().findViewById(R.id.bottom_tip_view_container).findViewById(R.id.action_button).performClick();
        AppStart.idle();
        List<String> urls = new ArrayList<String>();
        for (Tab tab : second.getTabManager().getTabs()) {
            urls.add(tab.getUrl());
        }
        assertTrue(urls.toString(), urls.contains("http://localhost/kept.html"));
    }
}
