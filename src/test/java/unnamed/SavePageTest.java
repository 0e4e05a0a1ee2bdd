package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.StartRunner;
import com.opera.android.settings.SettingsManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SavePageTest {
    @Test
    @Config(shadows = StartRunner.RendererWebView.class)
    public void theFirstSaveAsksForTheFolderAboveTheSavedPagesThenListsThePageThatOpens() throws Exception {
        HttpServer server = LocalHttp.serve(exchange -> LocalHttp.reply(exchange, 200, "<title>Kept page</title><p>Kept</p>".getBytes(StandardCharsets.UTF_8)));
        OperaMainActivity main = AppStart.launch().get();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.html";
        StartRunner.render(PageLoadTest.open(main, url), url); // the renderer stand-in fetches the page that it saves
        server.stop(0);
        assertFalse(SettingsManager.getInstance().isFolderSelected());
        AppStart.openMenu(main);
        main.findViewById(R.id.function_menu_savedpage_button_bottom).performClick();
        AppStart.idle();

        // The folder dialog is the top view of the fragment container, over the saved pages.
        ViewGroup fragments = (ViewGroup) main.findViewById(R.id.main_fragment_container);
        assertEquals(2, fragments.getChildCount());
        assertTrue(fragments.getChildAt(1).findViewById(R.id.savedpage_config_confirm).isShown());
        // The prompt has its own background: the saved pages below are not drawn through it.
        assertNotNull(((View) main.findViewById(R.id.savedpage_folder_path).getParent()).getBackground());
        main.findViewById(R.id.savedpage_config_confirm).performClick();
        AppStart.idle();
        assertNull(main.findViewById(R.id.savedpage_config_confirm));
        assertTrue(SettingsManager.getInstance().isFolderSelected());
        // The page is saved in the external storage's folder, listed under its title, and opens in the tab.
        assertFalse(main.findViewById(R.id.savedpage_empty_view).isShown());
        View item = main.findViewById(R.id.savedpage_title);
        assertEquals("Kept page", ((TextView) item).getText().toString());
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
        AppStart.idle();
        String saved = shadowOf(((WebviewBrowserView) main.getTabManager().getCurrentTab().getTabController()
                .loadingPart.browser).getWebView2()).getLastLoadedUrl();
        assertEquals("file://" + Environment.getExternalStorageDirectory() + "/SavedPages/Kept page.mht", saved);
    }

    @Test
    public void anIndentedArchiveReadsBackThePagesUrlAndContent() throws Exception {
        File archive = File.createTempFile("page", ".xml");
        archive.deleteOnExit();
        String xml = "<WebArchive>\n  <ArchiveResource>\n"
                + "    <url>" + Base64.encodeToString("http://example.com/".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "</url>\n"
                + "    <data>" + Base64.encodeToString("<p>Kept</p>".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "</data>\n"
                + "  </ArchiveResource>\n</WebArchive>\n";
        Files.write(archive.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        ArchiveReader reader = ArchiveReader.create(null, null);
        assertEquals(SavedPageLoader.ReadResult.READ_SUCCESS, reader.readArchive(archive.getPath()));
        assertEquals("http://example.com/", reader.getUrl());
        assertEquals("<p>Kept</p>", reader.getContent());
    }
}
