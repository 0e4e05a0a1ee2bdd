package com.opera.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarino.browser.R;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.settings.SettingsManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {
    @Test
    public void clearingSiteDataKeepsTheBookmarks() throws Exception {
        // The system's app settings start this activity (the manifest's manageSpaceActivity).
        SettingsManager.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication());
        ManageSpaceActivity activity = Robolectric.setupActivity(ManageSpaceActivity.class);
        File databases = new File(activity.getApplicationInfo().dataDir, "databases");
        databases.mkdirs();
        File bookmarks = new File(databases, "bookmark.db");
        File pages = new File(databases, "webview.db");
        bookmarks.createNewFile();
        pages.createNewFile();

        CheckBox all = (CheckBox) activity.findViewById(R.id.clear_all_user_data_button);
        AppStart.idle();
        OperaStartActivityTest.assertShown(all);
        all.setChecked(true);
        assertTrue(((CheckBox) activity.findViewById(R.id.clear_cookies_and_data_button)).isChecked());
        assertFalse(activity.findViewById(R.id.clear_cookies_and_data_button).isEnabled());
        all.setChecked(false);
        assertTrue(activity.findViewById(R.id.clear_cookies_and_data_button).isEnabled());
        OperaStartActivityTest.assertShown(activity.findViewById(R.id.ok));
        activity.findViewById(R.id.ok).performClick();

        assertTrue(activity.isFinishing());
        assertTrue(bookmarks.exists());
        assertFalse(pages.exists());
    }
}
