package com.opera.android.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.opera.android.OperaStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UmengOfflinePushActivityTest {
    @Test
    public void aTappedUmengPushOpensItsUrlInTheAppAndABadBodyOpensNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent tap = new Intent(app, UmengOfflinePushActivity.class)
                .putExtra("body", "{\"body\":{\"custom\":\"http://news.test/9\"}}");
        UmengOfflinePushActivity activity = Robolectric.buildActivity(UmengOfflinePushActivity.class, tap).setup().get();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OperaStartActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://news.test/9", opened.getDataString());
        assertTrue(activity.isFinishing());

        tap.putExtra("body", "{\"body\":{}}");
        Robolectric.buildActivity(UmengOfflinePushActivity.class, tap).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
