package unnamed;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.drarino.browser.R;
import com.drarino.servers.SyncServer;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.CommandLine;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypedHistorySyncTest {
    private SyncServer server;

    @After
    public void tearDown() {
        server.stop();
        CommandLine.initFromFile("/nonexistent");
    }

    /** The typed history's entries come from sync (nothing local marks a URL typed); the omnibox suggests them. */
    @Test
    public void aUrlTypedOnAnotherDeviceIsSuggestedAfterASync() throws Exception {
        server = new SyncServer();
        AppStart.switches("--sync-server-url=" + server.url());
        server.putItem("session-1", "typed_history", "T1",
                Collections.singletonMap("content", "ferry.example.com/times"));
        OperaMainActivity main = AppStart.launch().get();
        SyncTest.syncNow(main);
        main.onBackPressed();
        main.onBackPressed();
        AppStart.idle();

        assertEquals(1, LocalSuggestionsTest.type(main, "ferry.ex").getCount());
        assertEquals("ferry.example.com/times", ((TextView) LocalSuggestionsTest.row(main, 0)
                .findViewById(R.id.drarino_suggestion_title)).getText().toString());
    }
}
