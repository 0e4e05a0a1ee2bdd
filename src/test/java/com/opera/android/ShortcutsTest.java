package com.opera.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;

import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    @Test
    public void theFirstStartPinsTheAppAndSearchShortcutsAndTheSearchOneOpensTheOmnibox() throws Exception {
        ActivityController<OperaMainActivity> c = AppStart.launch();
        OperaMainActivity main = c.get();
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        List<String> labels = new ArrayList<String>();
        for (ShortcutInfo info : pinned) {
            labels.add(info.getShortLabel().toString());
        }
        assertTrue(labels.toString(), labels.contains(main.getString(R.string.app_name_title)));
        assertTrue(labels.toString(), labels.contains(main.getString(R.string.search_shortcut_title)));

        // The user taps the search shortcut: the running main activity (singleTask) gets its intent.
        assertFalse(main.findViewById(R.id.url_field).hasFocus());
        c.newIntent(pinned.get(labels.indexOf(main.getString(R.string.search_shortcut_title))).getIntent());
        AppStart.idle();
        View field = main.findViewById(R.id.url_field);
        assertTrue(field.isShown() && field.hasFocus());
    }

}
