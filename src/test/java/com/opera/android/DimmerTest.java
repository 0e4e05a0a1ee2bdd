package com.opera.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DimmerTest {
    private final List<String> taps = new ArrayList<String>();

    private Dimmer.Callback callback(final String name) {
        return new Dimmer.Callback() {
            @Override
            public void onTapped(Dimmer dimmer) {
                taps.add(name);
            }
        };
    }

    private static int color(Dimmer dimmer) {
        return ((ColorDrawable) dimmer.getBackground()).getColor();
    }

    @Test
    public void theTopLayerTakesTapsAndTheStrongestShadeShows() {
        Dimmer dimmer = new Dimmer(RuntimeEnvironment.getApplication());
        Dimmer.Callback menu = callback("menu");
        Dimmer.Callback popup = callback("popup");

        dimmer.showWithColor(menu, Color.argb(0x80, 0, 0, 0));
        dimmer.showWithColor(popup, Color.argb(0x40, 0xff, 0, 0));
        assertEquals(View.VISIBLE, dimmer.getVisibility());
        assertEquals(Color.argb(0x80, 0xff, 0, 0), color(dimmer));
        dimmer.performClick();

        dimmer.hide(popup);
        assertEquals(Color.argb(0x80, 0, 0, 0), color(dimmer));
        dimmer.performClick();

        dimmer.hide(menu);
        assertEquals(View.GONE, dimmer.getVisibility());
        dimmer.performClick();
        assertEquals("[popup, menu]", taps.toString());
    }

    @Test
    public void hidingAnUnknownCallbackChangesNothing() {
        Dimmer dimmer = new Dimmer(RuntimeEnvironment.getApplication());
        dimmer.showWithColor(callback("menu"), Color.argb(0x80, 0, 0, 0));
        dimmer.hide(callback("other"));
        assertEquals(View.VISIBLE, dimmer.getVisibility());
        assertEquals(Color.argb(0x80, 0, 0, 0), color(dimmer));
    }

    @Test
    public void aShadeShownAfterAnAnimatedHideIsOpaque() {
        Dimmer dimmer = new Dimmer(RuntimeEnvironment.getApplication());
        Dimmer.Callback menu = callback("menu");
        dimmer.showWithColor(menu, Color.argb(0x80, 0, 0, 0));
        dimmer.removeLayer(menu, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, dimmer.getVisibility());

        dimmer.showWithColor(menu, Color.argb(0x80, 0, 0, 0));
        assertEquals(View.VISIBLE, dimmer.getVisibility());
        assertEquals(1.0f, dimmer.getAlpha(), 0.0f);
    }

    @Test
    public void aShadeShownWhileAnAnimatedHideRunsStaysOpaque() {
        Dimmer dimmer = new Dimmer(RuntimeEnvironment.getApplication());
        Dimmer.Callback menu = callback("menu");
        dimmer.showWithColor(menu, Color.argb(0x80, 0, 0, 0));
        dimmer.removeLayer(menu, true);
        dimmer.showWithColor(menu, Color.argb(0x80, 0, 0, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, dimmer.getVisibility());
        assertEquals(1.0f, dimmer.getAlpha(), 0.0f);
    }
}
