package com.opera.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.opera.android.OperaStartActivity;
import com.opera.android.messages.MessagesManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BigPicMessage;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {
    @Test
    public void aPushedMessageNotificationOpensItsUrlInTheAppWhenClicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesManager.getInstance().addPushMessages(Arrays.asList(new BigPicMessage(
                "http://news.test/1", "Hello", "Source", "m1", null, null,
                MessagesManager.PicSize.SMALL_PIC, 0, Long.MAX_VALUE,
                MessagesManager.DisplayMode.NOTIFICATION)));
        // The daemon shows it when the user unlocks the screen (nearest entry the program calls).
        MessagesManager.getInstance().showNotification2();
        assertNull(MessagesManager.getInstance().getNotificationMessage());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hello", shadowOf(posted).getContentTitle().toString());
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OperaStartActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://news.test/1", opened.getDataString());
    }
}
