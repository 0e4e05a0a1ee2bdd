package com.opera.android.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.LocalHttp;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.utilities.CommandLine;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Subscribe;

/** A marketing dialog pushed from the pushed-content server on this machine at the start. */
@RunWith(RobolectricTestRunner.class)
public class ExternalMarketingTest {
    private HttpServer server;
    public final List<String> opened = new ArrayList<String>();

    @Subscribe
    public void onGoto(BrowserGotoOperation operation) {
        opened.add(operation.url);
    }

    @After
    public void tearDown() {
        server.stop(0);
        EventDispatcher.unregister(this);
        CommandLine.initFromFile("/nonexistent");
    }

    @Test
    public void aPushedActivityShowsItsDialogOnceAndOkOpensItsPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String config = "<ExternalMarketing ver='1.0' resourcePath='" + base + "/res/'>"
                + "<Activity id='a1' status='true' title='Spring offer' desc='Free coins' url='http://127.0.0.1:9/offer'"
                + " okBt='Go' cancelBt='Later'/><Resource fileName='logo.png'/></ExternalMarketing>";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.endsWith("/config.xml") ? config : "png").getBytes(StandardCharsets.UTF_8);
            boolean ok = path.equals("/ExternalMarketing/config.xml") || path.equals("/res/logo.png");
            LocalHttp.reply(exchange, ok ? 200 : 404, ok ? body : null);
        });
        server.start();
        AppStart.switches("--pushed-content-url=" + base);
        EventDispatcher.register(this);

        AppStart.launch();
        Dialog dialog = null;
        for (int i = 0; i < 300 && dialog == null; i++) {
            Thread.sleep(100);
            AppStart.idle();
            dialog = ShadowDialog.getLatestDialog();
            dialog = dialog instanceof MarketingDialog && dialog.isShowing() ? dialog : null;
        }
        assertEquals("Spring offer", ((TextView) dialog.findViewById(R.id.opera_dialog_title)).getText().toString());
        dialog.findViewById(R.id.opera_dialog_button_positive).performClick();
        AppStart.idle();
        assertFalse(dialog.isShowing());
        assertTrue(opened.toString(), opened.contains("http://127.0.0.1:9/offer"));
        // The id is kept as shown: the same pushed activity is not shown again.
        ExternalMarketing.getInstance().onNewPushedContent(config.getBytes(StandardCharsets.UTF_8));
        AppStart.idle();
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        // Refused: another schema version, a Limit the device fails (its CPU), no page to open.
        for (String bad : new String[] {config.replace("ver='1.0'", "ver='2.0'"),
                config.replace("<Resource", "<Limit apiLevel='1' cpuArch='mips'/><Resource"),
                config.replace(" url='http://127.0.0.1:9/offer'", "")}) {
            assertFalse(ExternalMarketing.getInstance().onNewPushedContent(bad.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
