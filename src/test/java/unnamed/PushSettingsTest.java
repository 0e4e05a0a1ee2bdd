package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push service's stored state: the ping interval floor, what a reset keeps, and the expiry
 * of the cached message server address.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

    private PushSettings settings;

    @Before
    public void setUp() {
        settings = PushSettings.getInstance();
        settings.init(RuntimeEnvironment.getApplication());
        settings.setUserId("");
        settings.resetDefaults();
    }

    @Test
    public void pingIntervalIsRaisedToOneMinute() {
        settings.setPingInterval(5000);
        assertEquals(60000, settings.getPingInterval());
        settings.setPingInterval(300000);
        assertEquals(300000, settings.getPingInterval());
    }

    @Test
    public void resetClearsTheSessionButKeepsTheUser() {
        settings.setUserId("device-1");
        settings.setSid(42L);
        settings.setCheckFailedCount(3);
        settings.setPingInterval(300000);

        settings.resetDefaults();

        assertFalse(settings.hasSid());
        assertEquals(0, settings.getCheckFailedCount());
        assertEquals(60000, settings.getPingInterval());
        assertTrue(settings.hasUserId());
        assertEquals("device-1", settings.getUserId());
    }

    @Test
    public void cachedServerAddressExpiresWithItsTtl() {
        settings.setMtdServerIp("127.0.0.1", 600000L);
        assertEquals("127.0.0.1", settings.getMtdServerIp());

        settings.setMtdServerIp("127.0.0.1", -1L);
        assertNull(settings.getMtdServerIp());
    }
}
