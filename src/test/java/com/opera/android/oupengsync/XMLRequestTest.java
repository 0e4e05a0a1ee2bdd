package com.opera.android.oupengsync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.drarino.servers.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The sync request: a posted link document comes back from the sync server as parsed XML. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class XMLRequestTest {
    private SyncServer server;
    private final List<String> heard = new ArrayList<String>();
    private final XMLRequest.Listener listener = new XMLRequest.Listener() {
        @Override
        public void onDocument(Document document) {
            Element root = document.getDocumentElement();
            StringBuilder sb = new StringBuilder(root.getNodeName());
            org.w3c.dom.NodeList items = root.getElementsByTagName("favorite");
            for (int i = 0; i < items.getLength(); i++) {
                Element e = (Element) items.item(i);
                sb.append(' ').append(e.getAttribute("id")).append('=')
                        .append(e.getElementsByTagName("title").item(0).getTextContent());
            }
            heard.add(sb.toString());
        }

        @Override
        public void onError(int errorCode, String errorString) {
            heard.add("error " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SyncServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void post(String body) throws InterruptedException {
        int before = heard.size();
        XMLRequest request = new XMLRequest(RuntimeEnvironment.getApplication(), server.url(), listener,
                new Handler(Looper.getMainLooper()));
        request.setBody(body);
        request.addHeader("Cookie", "session-1");
        request.addHeader("Content-Type", "application/xml");
        request.send();
        for (int i = 0; i < 500 && heard.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void syncDocumentIsAnsweredWithOtherDevicesItemsAndAnUnreadableOneFails() throws Exception {
        server.putItem("session-1", "favorite", "f1", Collections.singletonMap("title", "News"));
        post("<link version=\"2.0\"><data datatype=\"favorite\" syncstate=\"0\">"
                + "<favorite status=\"added\" id=\"f2\"><title>Mail</title></favorite></data></link>");
        // the server keeps what the device sent, and the body that is no XML is answered 400
        post("not xml");
        assertEquals("[link f1=News, error 1000]", heard.toString());
        assertEquals("Mail", server.items("session-1", "favorite").get(1).fields.get("title"));
    }
}
