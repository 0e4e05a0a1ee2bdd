package com.opera.android;

import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    @Test
    public void theFirstStartPinsTheAppAndSearchShortcuts() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        List<String> labels = new ArrayList<String>();
        for (ShortcutInfo info : pinned) {
            labels.add(info.getShortLabel().toString());
        }
        assertTrue(labels.toString(), labels.contains(main.getString(R.string.app_name_title)));
        assertTrue(labels.toString(), labels.contains(main.getString(R.string.search_shortcut_title)));
    }

}
