package com.opera.android.savedpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.ListView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.WebViewArchiveSavedEvent;

@RunWith(RobolectricTestRunner.class)
public class SavedPageManagerTest {
    @After
    public void tearDown() {
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    @Test
    public void aSavedPageIsListedOpenedAndDeleted() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        WebView web = new WebView(main);
        web.loadUrl("http://localhost/saved.html");
        File archive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved.mht");
        Files.write(archive.toPath(), "MIME-Version: 1.0".getBytes("UTF-8"));
        // What the page archiver posts once the engine has written the page (WebArchiveSaver).
        EventDispatcher.post(new WebViewArchiveSavedEvent(web, "A1", archive.lastModified(),
                archive.getPath(), archive.length()));

        AppStart.openMenu(main);
        main.findViewById(R.id.function_menu_savedpage_button_bottom).performClick();
        AppStart.idle();
        ListView list = (ListView) main.findViewById(R.id.savedpage_list);
        assertTrue(list.isShown());
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        AppStart.idle();
        assertEquals("file://" + archive.getPath(), main.getTabManager().getCurrentTab().getThumbnailUrl());

        AppStart.openMenu(main);
        main.findViewById(R.id.function_menu_savedpage_button_bottom).performClick();
        AppStart.idle();
        list = (ListView) main.findViewById(R.id.savedpage_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppStart.idle();
        main.findViewById(R.id.context_menu_button).performClick();
        AppStart.idle();
        assertEquals(0, list.getAdapter().getCount());
        // The manager deletes the file on a thread of its own.
        for (int i = 0; i < 100 && archive.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(archive.exists());
    }
}
