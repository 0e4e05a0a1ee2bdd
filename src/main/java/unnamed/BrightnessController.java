/*
 * Keeps one shared controller that writes a brightness level read from settings into the main
 * activity window's screenBrightness. The level is stored under a day or a night key, and its sign
 * doubles as the on/off switch. storeBrightness or applySavedBrightness sends it through
 * applyBrightness and then setWindowBrightness, which posts the change to the UI thread.
 * Construction subscribes to activity lifecycle events and to screen broadcasts, which set or
 * clear bits in pauseFlags. When pauseFlags moves to or from zero, onBlockStarted or
 * onBlockCleared is called. A DESTROY event removes both subscriptions.
 */
package unnamed;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.view.Window;
import android.view.WindowManager;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;

/** Applies the saved screen brightness to the main activity window. */
public class BrightnessController {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final LifecycleListener lifecycleListener = new LifecycleListener();
    private BroadcastReceiver screenReceiver;

    // Bit 1: activity paused, bit 2: screen off or locked.
    private int pauseFlags;

    /**
     * Created lazily by getInstance; storeBrightness reapplies the level only when this is already
     * set.
     */
    private static BrightnessController instance;

    public static synchronized BrightnessController getInstance() {
        if (instance == null) {
            instance = new BrightnessController();
        }
        return instance;
    }

    /**
     * The listener and the receiver are registered first, so the main activity must already exist:
     * registerScreenReceiver calls registerReceiver on it.
     */
    private BrightnessController() {
        EventDispatcher.register(lifecycleListener);

        registerScreenReceiver();

        windowManager = (WindowManager) SystemUtil.getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams highP = new WindowManager.LayoutParams();
        highP.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        highP.format = PixelFormat.RGBA_8888;
        highP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        highP.x = 0;
        highP.y = 0;
        highP.width = WindowManager.LayoutParams.MATCH_PARENT;
        highP.height = WindowManager.LayoutParams.MATCH_PARENT;
        highP.windowAnimations = android.R.style.Animation_Toast;
        layoutParams = highP;
    }

    /**
     * Runs on a DESTROY event. It calls onBlockStarted whatever pauseFlags holds, then unregisters
     * the receiver and the listener so that neither fires again.
     */
    private void teardown() {
        onBlockStarted();

        unregisterScreenReceiver();

        EventDispatcher.unregister(lifecycleListener);
    }

    private void onResumed() {
        clearBlockFlag(1);
    }

    private void onPaused() {
        addBlockFlag(1);
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        screenReceiver = new ScreenStateReceiver();
        SystemUtil.getMainActivity().registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        // The null check and reset turn a second call into a no-op rather than a second
        // unregisterReceiver.
        if (screenReceiver != null) {
            SystemUtil.getMainActivity().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * onBlockStarted runs only when no bit was set and a bit is now added; a bit added while
     * another is set is just recorded. Example: pause sets 1 and starts the block, then screen off
     * makes 3 with no further call.
     */
    private void addBlockFlag(int flag) {
        if (flag != 0 && pauseFlags == 0) {
            onBlockStarted();
        }
        pauseFlags |= flag;
    }

    /**
     * onBlockCleared runs whenever the result is zero, even if it was zero already, such as a
     * resume with no pause before it. Example: from flags 3, user present clears bit 2 and leaves
     * 1, then resume clears bit 1 and reaches 0.
     */
    private void clearBlockFlag(int flag) {
        pauseFlags &= ~flag;
        if (pauseFlags == 0) {
            onBlockCleared();
        }
    }

    private void onBlockStarted() {
        // Do nothing
    }

    private void onBlockCleared() {
        // Do nothing
    }

    /**
     * A saved value of zero or below counts as off and sends -1, which hands brightness back to
     * the system setting.
     */
    public void applySavedBrightness() {
        if (isCustomBrightnessEnabled()) {
            applyBrightness(getSavedBrightness());
        } else {
            applyBrightness(-1);
        }
    }
    private static String brightnessKey(){
        // Day and night keep separate settings. One key holds both the enabled flag (the sign) and the level.
        return SettingsManager.getInstance().isNightMode() ?
                "NightBrightnessValue" :
                "BrightnessValue";
    }

    public static boolean isCustomBrightnessEnabled() {
        return getSavedBrightness() > 0;
    }

    public static int getSavedBrightness(){
        return SettingsManager.getInstance().getInt(brightnessKey());
    }

    public static boolean hasSavedBrightness(){
       return isCustomBrightnessEnabled();
    }

    /** Saves the level, its sign carrying the switch (negative: off), and applies it. */
    public static void storeBrightness(int value) {
        SettingsManager.getInstance().setInt(brightnessKey(), value);
        if (instance != null) {
            instance.applySavedBrightness();
        }
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }


    /**
     * Values of 0 and up are squeezed into 5..255 before the division by 255, so the window never
     * goes fully dark: 0 gives 5/255 and 255 gives 1.0. Negative values pass through unchanged and
     * become -1.
     */
    public static void setWindowBrightness(int value) {
        if (value >= 0) {
            value = value * 250 / 255 + 5;
        }
        int brightnessValue = value;
        final Activity activity = SystemUtil.getMainActivity();
        SystemUtil.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = brightnessValue < 0 ? -1 : Float.valueOf(brightnessValue) / 255;
                window.setAttributes(lp);
            }
        });
    }

    /**
     * Levels up to 153 become 0, and the range 153..255 is stretched by 10/4 with integer
     * division. Example: 200 gives (200-153)*10/4 = 117, and setWindowBrightness turns that into
     * 117*250/255+5 = 119, about 0.47. Levels above 255 are clamped first; negative levels skip
     * the scaling.
     */
    public void applyBrightness(int maxValue) {

        int value = Math.min(maxValue, 255);
        if (value >= 0) {
            int lowest = 153;
            int scaled = Math.max(0, value - lowest) * 10 / 4;
            if (value < lowest) {
                int lowScaled = value * 10 / 6;
            }
            value = scaled;
        }
        setWindowBrightness(value);
    }

    class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off sets bit 2. Screen on clears it only when the keyguard is not showing;
            // otherwise the bit stays set until USER_PRESENT arrives after unlock.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                addBlockFlag(1 << 1);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (!((KeyguardManager) SystemUtil.getMainActivity().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                    clearBlockFlag(1 << 1);
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                clearBlockFlag(1 << 1);
            }
        }
    }

    class LifecycleListener {
        @Subscribe
        public void onActivityLifecycle(LifecycleEvent event) {
            // RESUME clears bit 1 and PAUSE sets it; any other state besides DESTROY is ignored.
            switch (event.state) {
                case RESUME:
                    onResumed();
                    break;
                case PAUSE:
                    onPaused();
                    break;
                case DESTROY:
                    teardown();
                    break;
            }
        }
    }
}
