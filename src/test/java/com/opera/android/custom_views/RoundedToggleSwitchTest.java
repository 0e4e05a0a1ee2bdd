package com.opera.android.custom_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.opera.android.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoundedToggleSwitchTest {

    private RoundedToggleSwitch toggle;
    private final List<Boolean> changes = new ArrayList<Boolean>();

    @Before
    public void setUp() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        toggle = new RoundedToggleSwitch(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(toggle);
        toggle.setOnCheckedListener(new RoundedToggleSwitch.OnCheckedListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                changes.add(checked);
            }
        });
    }

    @Test
    public void tapSlidesTheSwitchAndReportsTheNewState() {
        boolean before = toggle.isChecked();
        toggle.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(!before, toggle.isChecked());
        assertEquals(1, changes.size());
        assertEquals(!before, changes.get(0));
    }

    @Test
    public void settingTheSameStateReportsNothing() {
        toggle.setChecked(true, false);
        changes.clear();
        toggle.setChecked(true, false);
        assertTrue(changes.isEmpty());
        toggle.setChecked(false, false);
        assertFalse(toggle.isChecked());
        assertEquals(1, changes.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTrackShowsTheOnColourWhenCheckedAndTheOffColourWhenNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RoundedToggleSwitch styled = new RoundedToggleSwitch(activity,
                Robolectric.buildAttributeSet().setStyleAttribute("@style/SettingsToggleSwitch").build());
        float dp = activity.getResources().getDisplayMetrics().density;
        // The track runs from 4dp to 40dp; the thumb (22dp) covers its left end when off, its right end when on.
        assertEquals(0xffbdbdbd, trackPixel(styled, (int) (38 * dp)));
        styled.setChecked(true, false);
        assertEquals(0xff4caf50, trackPixel(styled, (int) (6 * dp)));
    }

    private static int trackPixel(RoundedToggleSwitch view, int x) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, view.getHeight() / 2);
    }
}
