package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.opera.android.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void agreeingOpensTheMainScreenAndIsRemembered() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        assertTrue(SettingsManager.getInstance().getBoolean("eula_accepted"));
        assertNotNull(main.findViewById(com.drarino.browser.R.id.action_bar));
        assertEquals(android.view.View.VISIBLE, main.getWindow().getDecorView().getVisibility());
    }
}
