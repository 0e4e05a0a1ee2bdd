package com.opera.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESUtilsTest {

    @Test
    public void aValueComesBackOnlyUnderItsOwnKey() {
        byte[] key = AESUtils.deriveKey("material".getBytes());
        String stored = AESUtils.encrypt(key, "token \u00e9");
        assertNotEquals("token \u00e9", stored);
        assertNotEquals(stored, AESUtils.encrypt(key, "token \u00e9"));
        assertEquals("token \u00e9", AESUtils.decrypt(AESUtils.deriveKey("material".getBytes()), stored));
        assertNotEquals("token \u00e9", AESUtils.decrypt(AESUtils.deriveKey("other".getBytes()), stored));
        assertEquals("", AESUtils.decrypt(key, "not base64 at all!"));
    }

    @Test
    public void encodeGivesHexDigits() {
        assertEquals("00FF7F10", AESUtils.encode(new byte[] {0, (byte) 0xff, 0x7f, 0x10}));
    }
}
