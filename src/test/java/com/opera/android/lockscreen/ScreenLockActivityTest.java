package com.opera.android.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.opera.android.AppStart;
import com.opera.android.OperaStartActivity;
import com.opera.android.daemon.DrarinoDaemonService;
import com.opera.android.messages.MessagesManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BigPicMessage;
import unnamed.ScreenLockCard;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockActivityTest {
    /** The daemon, held as the system holds a service (the screen monitor keeps its listeners weakly). */
    static DrarinoDaemonService daemon;

    /** Starts the app and its daemon with one pushed lock-screen message linking to url. */
    public static void startWithALockScreenMessage(String url) throws Exception {
        AppStart.launch();
        daemon = Robolectric.buildService(DrarinoDaemonService.class).create().get(); // the start starts the daemon
        MessagesManager.getInstance().addPushMessages(Arrays.asList(new BigPicMessage(
                url, "Locked", "Source", "m2", null, null,
                MessagesManager.PicSize.SMALL_PIC, 0, Long.MAX_VALUE,
                MessagesManager.DisplayMode.SCREEN_LOCK)));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the start's own activities
        }
    }

    @Test
    public void aPushedMessageShowsAsALockScreenCardWhenTheScreenGoesOffAndATapOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startWithALockScreenMessage("http://news.test/2");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppStart.idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenLockActivity.class.getName(), lock.getComponent().getClassName());

        ScreenLockActivity activity = Robolectric.buildActivity(ScreenLockActivity.class, lock).setup().get();
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(list.getChildAt(0) instanceof ScreenLockCard);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OperaStartActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://news.test/2", opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
