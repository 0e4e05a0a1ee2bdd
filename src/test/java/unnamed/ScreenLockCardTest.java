package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.opera.android.AppStart;
import com.opera.android.lockscreen.ScreenLockActivity;
import com.opera.android.lockscreen.ScreenLockActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock screen's message cards: what plugging in the charger shows, and a card swiped away. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockCardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startWithALockScreenMessage() throws Exception {
        ScreenLockActivityTest.startWithALockScreenMessage("http://news.test/3");
    }

    @Test
    public void theChargerShowsTheLockScreenUnlessTheSimIsLocked() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppStart.idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppStart.idle();
        assertEquals(ScreenLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCardSwipedAwayLeavesTheLockScreenWithoutOpeningIt() {
        ScreenLockActivity activity = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, 5, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 400, 5, 0));
        AppStart.idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
