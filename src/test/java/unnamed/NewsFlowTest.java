package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.AppStart;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.newsflow.channelmanager.ChannelManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news feed on the start page, served by a news server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NewsFlowTest extends NewsTestBase {
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void readsTheFirstChannelFromTheNewsServer() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        // The settings row's toggle sets this (settings_newsflow_enable); news is off by default.
        SettingsManager.getInstance().setBoolean("newsflow_enable", true);
        NewsServer.settle();

        assertTrue(server.requests.toString(), server.requests.get(0).startsWith("/v2/fetch_newest?"));
        assertTrue(server.requests.get(0).contains("category=tuijian"));
        View root = main.getWindow().getDecorView();
        assertNotNull(findText(root, "Recommended"));
        assertNotNull(findText(root, "Local headline"));
        assertNotNull(findText(root, "Here"));
    }

    @Test
    public void aReplyWithoutItemsEndsTheRefresh() throws Exception {
        // The server answers success but no "data" array, which the source hands on as code 0
        // with a null list.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> LocalHttp.reply(ex, 200, "{\"success\":true}".getBytes("UTF-8")));
        empty.start();
        try {
            AppStart.switches("--news-server-url=http://127.0.0.1:" + empty.getAddress().getPort());
            launchWithNews();
            // hasMore() reports the channel's refreshing flag (BaseChannel2).
            assertFalse(ChannelManager.getInstance().getChannelAt(0).hasMore());
        } finally {
            empty.stop(0);
        }
    }
}
