package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.opera.android.messages.MessagesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push server's message list: what the push client takes from it and what it drops. */
@RunWith(RobolectricTestRunner.class)
public class PushConfigTest {
    @Test
    public void onlyVersionThreeIsReadAndIncompleteMessagesAreDropped() {
        assertNull(PushConfig.parse("{\"version\":2,\"list\":[]}"));
        assertNull(PushConfig.parse("not json"));

        String event = "\"event\":{\"after\":\"10\",\"before\":\"20\"}";
        PushConfig config = PushConfig.parse("{\"version\":3,\"list\":["
                + "{\"id\":\"ok\"," + event + ",\"show_target\":3},"
                + "{" + event + "},"
                + "{\"id\":\"no-window\",\"event\":{\"after\":\"10\"}},"
                + "{\"id\":\"bad-target\"," + event + ",\"show_target\":9}]}");
        assertEquals(1, config.getMessages().size());
        InAppMessage message = config.getMessages().get(0);
        assertEquals("ok", message.getId());
        assertEquals("tiny", message.getLayout());
        assertEquals(MessagesManager.DisplayMode.NOTIFICATION_IF_SCREENLOCK_FAILED, message.getShowTarget());
        // Defaults: the next ping in 300 s.
        assertEquals(300, config.getNextPingSeconds());
    }
}
