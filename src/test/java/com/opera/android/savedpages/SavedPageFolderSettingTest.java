package com.opera.android.savedpages;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivityTest;
import com.opera.android.settings.SettingsManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FolderBrowserDialog2;

/** The settings' saved pages row: the folder picked in its folder browser is where pages are saved. */
@RunWith(RobolectricTestRunner.class)
public class SavedPageFolderSettingTest {
    @Test
    public void aFolderPickedFromTheRowBecomesTheSavedPagesFolder() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir("pages");
        SettingsManager.getInstance().setSavedPageDir(folder.getParent());
        AppStart.openSettings(main);
        ((ListView) main.findViewById(R.id.settings_content)).setSelection(1); // the advanced rows
        AppStart.idle();
        main.findViewById(R.id.settings_savedpages_settings).performClick();
        AppStart.idle();
        FolderBrowserDialog2 picker = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FolderBrowserDialog2) picker = (FolderBrowserDialog2) f;
        }
        ListView folders = (ListView) picker.getView().findViewById(R.id.folder_list_view);
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        OperaStartActivityTest.assertShown(picker.getView().findViewById(R.id.folder_browser_select_folder));
        picker.getView().findViewById(R.id.folder_browser_select_folder).performClick();
        AppStart.idle();
        assertEquals(folder.getPath(), SavedPageManager.getSavedPagePath());
    }
}
