package com.opera.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {
    @Test
    public void lightnessThresholdAndBlendWeight() {
        assertTrue(ColorUtils.isLightColor(Color.rgb(200, 200, 200)));
        assertFalse(ColorUtils.isLightColor(Color.rgb(196, 196, 196)));
        assertEquals(Color.RED, ColorUtils.blend(Color.RED, Color.BLUE, 1f));
        assertEquals(Color.BLUE, ColorUtils.blend(Color.RED, Color.BLUE, 0f));
    }
}
