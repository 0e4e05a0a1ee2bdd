/*
 * A night-mode frame layout for the splash start page. Its constructor applies the saved screen
 * rotation to the current activity, using the device's own orientation code when the setting
 * follows the system, and registers a SplashListener for this page with EventDispatcher. onDraw
 * paints the shared static splashBitmap at the top-left once it exists.
 */
package com.opera.android.startpage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import unnamed.SplashListener;

public class DrarinoSplashStartPage extends NightModeFrameLayout {

    private static Bitmap splashBitmap = null;

    private int rotation = -1;
    private boolean hasDrawn = false;

    public DrarinoSplashStartPage(Context context, AttributeSet attrs) {
        super(context, attrs);

        rotation = SettingsManager.getInstance().getScreenRotation().rotationValue;
        Activity activity = SystemUtil.getActivity();
        int systemOrientation = DeviceInfoUtils.getScreenOrientationCode(activity);
        // Follow-system passes DeviceInfoUtils' code for the activity; any other setting passes
        // its rotationValue straight to setRequestedOrientation.
        activity.setRequestedOrientation((rotation == SettingsManager.ScreenRotation.SCREEN_ROTATION_FOLLOW_SYSTEM.rotationValue) ? systemOrientation : rotation);

        EventDispatcher.register(new SplashListener(this));

        setWillNotDraw(false);
    }

    public static int getRequestedRotation(DrarinoSplashStartPage page) {
        return page.rotation;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The bitmap is static, so detaching any instance recycles it for all of them, and later
        // draws show nothing until it is set again.
        if (splashBitmap != null) {
            splashBitmap.recycle();
            splashBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float nudgeX = 0.0f;
        final float nudgeY = 0.0f;

        // Draws nothing until splashBitmap is set.
        if (splashBitmap != null) {
            canvas.drawBitmap(splashBitmap, nudgeX, nudgeY, null);
        }

        if (!hasDrawn) {
            hasDrawn = true;
        }
    }

}
